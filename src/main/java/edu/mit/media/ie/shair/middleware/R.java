package edu.mit.media.ie.shair.middleware;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02000e;
    }
    public static final class layout {
        public static final int main=0x7f030009;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
