package ru.quarito.player;

public final class R {
    private R() {}
    public static final class drawable {
        public static int radio_che_icon = 0x7f040058;
        private drawable() {}
    }
}
