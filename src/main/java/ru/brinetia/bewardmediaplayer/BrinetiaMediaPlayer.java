package ru.brinetia.bewardmediaplayer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * BrinetiaMediaPlayer - это аналог классу android.media.MediaPlayer.
 * <p>В основе библиотеки находится ffmpeg, которая самостоятельно дешифрует поток и выводит его на поверхность окна {@link android.view.Surface}.
 * <p>Вы можете получить {@link Bitmap} воспроизводимого кадра.
 */

public class BrinetiaMediaPlayer {

    private static final String TAG = "BrinetiaMediaPlayer";

    /**
     * Версия библиотеки
     */
    public static final String VERSION = "0.25.4.0";

    /**
     * Each player instance has its own flag. The constructor sets it to false, and release() sets
     * it to true.
     */
    private Boolean IS_RELEASED = false;

    /**
     * Ошибка подключения
     */
    public static final int MEDIA_ERROR_CONNECT = 101;
    /**
     * неизвестная ошибка системы
     */
    public static final int MEDIA_ERROR_SYSTEM = 103; //система
    /**
     * Потеря соединения
     */
    public static final int MEDIA_ERROR_DISCONNECT = 102; //сеть
    /**
     * Видео поток начал воспроизводиться
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 1;
    /**
     * аудио поток начал воспроизводиться
     */
    public static final int MEDIA_INFO_AUDIO_RENDERING_START = 2;
    /**
     * Информация на источнике почти получена, готова к дешифровки
     */
    public static final int MEDIA_INFO_SOURCE_SYNC = 999999;
    /**
     *  Медиа информация получена, готова к pause/play
     */
    public static final int MEDIA_INFO_PREPARED = 3;
    /**
     * событие возникает, тогда когда play/seek запрашиваемый поток не является
     * последним видео потоком
     */
    public static final int MEDIA_INFO_RENDERING_STOP = 4;
    /**
     * Информация о видео поменялась (size, bitrate, frame rate etc)
     */
    public static final int MEDIA_INFO_VIDEO_PARAMS_CHANGED = 5;
    /**
     *аудио информация поменялась (bitrate, frame rate etc)
     */
    public static final int MEDIA_INFO_AUDIO_PARAMS_CHANGED = 6;
    /**
     * Текущая позиция обновлена
     */
    public static final int MEDIA_INFO_POSITION_CHANGED = 7;
    /**
     * Конец потока
     */
    public static final int MEDIA_INFO_EOS = 8;
    /**
     * Начало буфферизации
     */
    public static final int MEDIA_INFO_BUFFERING_START = 9;
    /**
     * Конец буфферизации
     */
    public static final int MEDIA_INFO_BUFFERING_END = 10;

    /**
     * Не удалось получить первый пакет
     */

    public static final int MEDIA_INFO_STREAM_BEGIN_LAG = 11;

    /**
     * Финальный пакет записан, запись видео закончена
     */
    public static final int MEDIA_INFO_STREAM_END = 12;

    /// 主协议
    /**
     * Идентификатор TCP протокола
     */
    public static final int TCP = 201;
    /**
     * Идентификатор UDP протокола
     */
    public static final int UDP = 200;

    // Указатель на нативный контекст, используется нативной библиотекой
    private long mNativeContext;

    /**
     * This stays null only when neither the creating thread nor the main thread has a looper. In
     * that case postEventFromNative discards all events.
     */
    protected EventHandler mEventHandler;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnAudioFrameListener onAudioFrameListener;
    private OnVideoEncodeFrameListener onVideoEncodeFrameListener;
    private OnAudioEncodeFrameListener onAudioEncodeFrameListener;

    static {
        // Each library is loaded after the libraries it links against, with avutil first and the
        // player library last. Changing the order can make a later load fail.
        try {
            System.loadLibrary("avutil");
            System.loadLibrary("swresample");
            System.loadLibrary("swscale");
            System.loadLibrary("avfilter");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("avdevice");
            System.loadLibrary("BrinetiaMediaPlayer");
        } catch (UnsatisfiedLinkError e) {
            // A load failure is only printed, and class initialization continues to nativeInit.
            e.printStackTrace();
        }


        nativeInit();
    }

    /**
     * The native context is created only after the handler is chosen, so events reported during
     * setup already find a handler.
     */
    public BrinetiaMediaPlayer() {
        Log.d(TAG, "BrinetiaMediaPlayer version " + VERSION);
        // Events are posted to the creating thread's looper, so info and error listeners run on
        // that thread. Threads without a looper fall back to the main looper. If that is also
        // missing, no handler is created and native events are dropped.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.mEventHandler = new EventHandler(this, looper);

        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.mEventHandler = new EventHandler(this, looper);
            } else {
                this.mEventHandler = null;
            }
        }

        IS_RELEASED = false;
        // Native code gets only a weak reference, so it does not keep the player alive. Every
        // callback below checks get() for null before using it.
        nativeSetup(new WeakReference<BrinetiaMediaPlayer>(this));
    }

    public native void setUrl(String url);

    /**
     *
     * Установка ссылки источника.
     *
     * @param url ссылка
     * @param headers таблица header: списки пары ключ значение
     */
    public native void setUrlWithHeaders(String url, HashMap<String, ArrayList<String>> headers);

    public native void setUserAgent(String userAgent);

    public native void setSdp(String sdp);

    /**
     * Установка Surface. Пока данная функция не будет установлена, видео не начнет воспроизводиться
     * @param mSurface Поверхность на которое будет идти воспроизведение
     */
    public native void setSurface(Surface mSurface);

    /**
     *
     * @param timeout timeout дма подключения к источнику
     */
    public native void setConnectTimeout(int timeout);

    /**
     *
     * @param timeout timeout для попыток возобновлениия видео потока
     */
    public native void setReciveTimeout(int timeout);

    /**
     * Prepare asynchronously to play with {@link #play()} method
     */
    public native void prepare();

    /**
     *
     * Начать воспроизведение.
     *
     */
    public native void play();

    /**
     * Пауза
     */
    public native void pause();

    /**
     *
     * Остановить воспроизведение.
     *
     */
    public native void stop();

    /**
     *
     * @param microPosition позиция во времени
     */
    public native void seek(long microPosition);

    public native long getDuration();

    /**
     *
     * @return Текущая позиция воспроизведения в микросекундах
     */
    public native long getCurrentPosition();

    /**
     *
     * @return Формат видеопотока
     */
    public native String getVideoStreamFormat();
    /**
     *
     * @return ширина видео
     */
    public native int getVideoWidth();
    /**
     *
     * @return высота видео
     */
    public native int getVideoHeight();

    /**
     * Очистка ресурсов
     */
    public void release() {
        // The guard makes repeated release() calls on this player do nothing, so nativeRelease
        // runs only once. The listeners are cleared before the native context is freed.
        if(!IS_RELEASED){
            Log.d(TAG, "release");
            mOnErrorListener = null;
            mOnInfoListener = null;
            onAudioFrameListener = null;
            nativeRelease();
            IS_RELEASED = true;
        }
    }

    /**
     *
     * @param mute Если true, то звук отключается
     * @return Возвращает true при успешной установке
     */
    public native boolean setMute(boolean mute);

    /**
     *
     * @param volume значение громкости
     * @return Статус установки громкости
     */
    public native boolean setVolume(int volume);

    /**
     *
     * @param size установка размера буфера
     */
    public native void setBufferLength(int size);

    /**
     *
     * @param protocol сменяет основной протокол (TCP, UDP)
     */
    public native void setPrimaryProtocol(int protocol);

    /**
     * Получить кадр из видео потока
     *
     * @return  кадр [width]x[height]
     */
    public Bitmap getSnapshot() {

        // This uses the current stream size. If either dimension reports 0, the overload below
        // returns null.
        return getSnapshot(getVideoWidth(), getVideoHeight());
    }

    /**
     *  Получить кадр из видео с потока с указанными размерами
     *
     * @param w заданная ширина кадра
     * @param h заданная высота кадра
     * @return кадр [width]x[height]
     */
    public Bitmap getSnapshot(int w, int h) {
        Bitmap bmp = null;
        // The requested size goes to native code, so the returned array is expected to hold
        // exactly w by h pixels, row by row, as createBitmap reads them.
        int[] buffer = nativeGetSnapshot(w, h);
        // A zero width or height, or a null buffer from native code, returns null instead of a
        // Bitmap. The native call at the line above still runs first. The buffer must hold at
        // least w * h entries, or the loop reads past its end.
        if (w != 0 && h != 0 && buffer != null) {
            int[] color = new int[w * h];
            int A, R, G, B;
            for (int i = 0; i < w * h; i++) {
                // The native buffer holds one pixel per int with alpha in the lowest byte, then
                // red, green, and blue in the highest byte. These lines repack it into Android's
                // ARGB order. For example, 0x332211FF gives A=0xFF, R=0x11, G=0x22, B=0x33, which
                // Color.argb turns into 0xFF112233. The & 0xFF masks drop the sign bits that >>
                // copies in when the top byte is 0x80 or above.
                A = buffer[i] & 0xFF;
                R = (buffer[i] >> 8) & 0xFF;
                G = (buffer[i] >> 16) & 0xFF;
                B = (buffer[i] >> 24) & 0xFF;

                color[i] = Color.argb(A, R, G, B);
            }
            bmp = Bitmap.createBitmap(color, w, h,
                    Bitmap.Config.ARGB_8888);
        }
        return bmp;
    }

    /**
     * Включает пользовательскую обработку аудио
     */
    public native void setCustomAudioProcession();

    /**
     *  Interface definition of a callback to be invoked when an error occurred
     *  during playback or setup.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp    the BrinetiaMediaPlayer the error pertains to
         * @param what the type of error that has occurred:
         */
        void onError(BrinetiaMediaPlayer mp, int what);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the BrinetiaMediaPlayer the info pertains to.
         * @param what the type of info or warning.
         */
        void onInfo(BrinetiaMediaPlayer mp, int what);
    }

    ;

    /**
     * Интерфейс обратного вызова, вызываемый при доступности аудиокадра
     */
    public interface OnAudioFrameListener {
        /**
         * Обратный вызов для данных об аудиокадрах
         *
         * @param data аудиоданные PCM в виде 16-битных значений short
         */
        void onAudioFrameReceive(short[] data);
    }

    /**
     *  Обратный вызов данных закодированных видеокадров
     */
    public interface OnVideoEncodeFrameListener {
        void onReceive(byte[] data, long timestamp, boolean iskeyframe);
    }

    /**
     * Обратный вызов данных закодированных аудиокадров
     */
    public interface OnAudioEncodeFrameListener {
        void onReceive(byte[] data, long timestamp, boolean iskeyframe);
    }


    /**
     * Регистрирует слушатель обратного вызова для получения информации и/или предупреждений для плеера, которые могут быть сгенерированы во время воспроизведения
     * @param listener the callback to be invoked
     *
     */
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Регистрирует слушатель обратного вызова об ошибке
     *
     * @param listener the callback to be invoked
     *
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Регистрирует слушатель обратного вызова для аудиокадров.
     *
     * @param listener the callback to be invoked
     *
     */
    public void setOnAudioFrameListener(OnAudioFrameListener listener) {
        onAudioFrameListener = listener;
    }

    /**
     * Регистрирует слушатель обратного вызова для закодированных видео кадров
     *
     * @param listener the callback to be invoked
     *
     */
    public void setOnVideoEncodeFrameListener(OnVideoEncodeFrameListener listener) {
        onVideoEncodeFrameListener = listener;
    }

    /**
     * Регистрирует слушатель обратного вызова для закодированных аудиокадров
     *
     * @param listener the callback to be invoked
     *
     */
    public void setOnAudioEncodeFrameListener(OnAudioEncodeFrameListener listener) {
        onAudioEncodeFrameListener = listener;
    }

    /**
     * Включение перекодировки видеопотока
     */
    public native void setEncodeVideoProcession(boolean encode);


    /**
     * Включение перекодировки аудиопотока
     */
    public native void setEncodeAudioProcession(boolean encode);



    /**
     * No Java code calls this method. It is reached from native code with the WeakReference passed
     * to nativeSetup, so its name and parameters must stay as they are.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    /**
     * Обратный вызов нативной функции для событий плеера
     */        private static void postEventFromNative(Object mediaplayer_ref,
                                                  int what) {

        Log.d(TAG, "postEventFromNative1  " + "what=" + what);

        // A player that has already been garbage-collected is skipped with a log line instead of a
        // crash.
        BrinetiaMediaPlayer player = (BrinetiaMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (player == null) {
            Log.e(TAG, "postEventFromNative BrinetiaMediaPlayer = null");
            return;
        }

        if (player.mEventHandler == null) {
            Log.e(TAG, "postEventFromNative mEventHandler = null");
            return;
        }

        // Only the event code crosses threads here. The listener is chosen and called later on the
        // handler's looper, not on the native thread that reported the event.
        Message m = player.mEventHandler.obtainMessage(what);
        player.mEventHandler.sendMessage(m);
    }

    @SuppressWarnings("unused")
    /**
     *  Обратный вызов нативной функции для аудио кадров
     */
    private static void postEventSendFromNative(Object object, short[] pcmData) {
        // Unlike info and error events, audio frames are not posted through the handler. The
        // listener runs directly on the thread native code calls from.
        BrinetiaMediaPlayer player = (BrinetiaMediaPlayer) ((WeakReference) object).get();
        if (player == null) {
            Log.e(TAG, "postEventFromNative BrinetiaMediaPlayer = null");
            return;
        }

        // With no audio listener set, each incoming frame is dropped and an error line is logged
        // for it.
        OnAudioFrameListener onAudioFrameListener = player.onAudioFrameListener;
        if (onAudioFrameListener == null) {
            Log.e(TAG, "postEventFromNative onAudioFrameListener = null");
            return;
        }

        onAudioFrameListener.onAudioFrameReceive(pcmData);
    }

    @SuppressWarnings("unused")
    /**
     *  Обратный вызов нативной функции для закодированных видео кадров
     */
    private static void postEventSendVideoEncodeFrameFromNative(Object object, byte[] data, long timestamp, boolean iskeyframe) {
        // Encoded video frames are also delivered synchronously on the native calling thread, with
        // the data, timestamp and key-frame flag passed unchanged.
        BrinetiaMediaPlayer player = (BrinetiaMediaPlayer) ((WeakReference) object).get();
        if (player == null) {
            Log.e(TAG, "postEventSendVideoEncodeFrameFromNative BrinetiaMediaPlayer = null");
            return;
        }

        // With no video listener set, each frame is dropped and an error line is logged.
        if (player.onVideoEncodeFrameListener == null) {
            Log.e(TAG, "postEventSendVideoEncodeFrameFromNative onVideoEncodeFrameListener = null");
            return;
        }

        player.onVideoEncodeFrameListener.onReceive(data, timestamp, iskeyframe);
    }

    @SuppressWarnings("unused")
    /**
     * Обратный вызов нативной функции для закодированных аудио кадров
     */
    private static void postEventSendAudioEncodeFrameFromNative(Object object, byte[] data, long timestamp, boolean iskeyframe) {
        // Encoded audio frames follow the same direct path as video frames, without going through
        // the handler.
        BrinetiaMediaPlayer player = (BrinetiaMediaPlayer) ((WeakReference) object).get();
        if (player == null) {
            Log.e(TAG, "postEventSendAudioEncodeFrameFromNative BrinetiaMediaPlayer = null");
            return;
        }

        if (player.onAudioEncodeFrameListener == null) {
            Log.e(TAG, "postEventSendAudioEncodeFrameFromNative onAudioEncodeFrameListener = null");
            return;
        }

        player.onAudioEncodeFrameListener.onReceive(data, timestamp, iskeyframe);
    }

    private native int[] nativeGetSnapshot(int w, int h);

    private static native void nativeInit();

    private native void nativeSetup(Object mediaplayer_this);

    private native void nativeRelease();

    private class EventHandler extends Handler {
        /**
         * The handler keeps a strong reference to the player it reports. It also reads the
         * listener fields of its enclosing instance at the moment each message is handled, so a
         * listener changed or cleared before then decides who receives the event.
         */
        private BrinetiaMediaPlayer brinetiaMediaPlayer;

        public EventHandler(BrinetiaMediaPlayer mp, Looper looper) {
            super(looper);
            this.brinetiaMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {

            // Each known code is passed to the listener unchanged. Info codes go to the info
            // listener, and codes 101 to 103 go to the error listener. Any other code, or an event
            // with no listener set, is silently ignored.
            switch (msg.what) {
                case MEDIA_INFO_VIDEO_RENDERING_START:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_VIDEO_RENDERING_START);
                    }
                    break;
                case MEDIA_INFO_AUDIO_RENDERING_START:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_AUDIO_RENDERING_START);
                    }
                    break;
                case MEDIA_INFO_SOURCE_SYNC:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_SOURCE_SYNC);
                    }
                    break;
                case MEDIA_INFO_PREPARED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_PREPARED);
                    }
                    break;
                case MEDIA_INFO_RENDERING_STOP:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_RENDERING_STOP);
                    }
                    break;
                case MEDIA_INFO_VIDEO_PARAMS_CHANGED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_VIDEO_PARAMS_CHANGED);
                    }
                    break;
                case MEDIA_INFO_AUDIO_PARAMS_CHANGED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_AUDIO_PARAMS_CHANGED);
                    }
                    break;
                case MEDIA_INFO_POSITION_CHANGED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_POSITION_CHANGED);
                    }
                    break;
                case MEDIA_INFO_EOS:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_EOS);
                    }
                    break;
                case MEDIA_INFO_BUFFERING_START:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_BUFFERING_START);
                    }
                    break;
                case MEDIA_INFO_BUFFERING_END:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_BUFFERING_END);
                    }
                    break;
                case MEDIA_INFO_STREAM_BEGIN_LAG:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_STREAM_BEGIN_LAG);
                    }
                    break;
                case MEDIA_INFO_STREAM_END:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_STREAM_END);
                    }
                    break;
                case MEDIA_ERROR_CONNECT:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(brinetiaMediaPlayer, MEDIA_ERROR_CONNECT);
                    }
                    break;
                case MEDIA_ERROR_SYSTEM:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(brinetiaMediaPlayer, MEDIA_ERROR_SYSTEM);
                    }
                    break;
                case MEDIA_ERROR_DISCONNECT:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(brinetiaMediaPlayer, MEDIA_ERROR_DISCONNECT);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
