package ru.brinetia.bewardmediaplayer;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131689577;

        private string() {
        }
    }
}
