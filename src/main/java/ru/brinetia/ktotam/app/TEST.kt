/*
 * Runs as a plain JVM main. It splits a semicolon-separated list of key=value pairs, puts each
 * pair into a Json object and logs the result.
 */
package ru.brinetia.ktotam.app

import com.sup.dev.java.libs.debug.log
import com.sup.dev.java.libs.json.Json

class TEST {

    companion object {

        @JvmStatic
        fun main(args: Array<String>){
            val main = "Model=SM700W;MAC=00-00-5E-00-53-01;User=admin;Password=PASSWORD;HttpPort=80"
            val splt  = main.split(";")

            val json = Json()
            for (s in splt){
                val param = s.split("=")
                json.put(param[0], param[1])
            }
            log("dddd", json)

        }

    }

}
