/*
 * Chooses one implementation of interface n when the class loads, first by an external check and
 * then by SDK version, and keeps it in the static field a; each public static method forwards its
 * arguments to that object. The implementations form one inheritance chain from b_2 up to a_2,
 * with each level overriding only the calls that change at that API level, so a newer device
 * inherits every override from the levels below it.
 */
package android.support.a.e;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

public class f {
    static f.n a;

    static {
        int version = Build.VERSION.SDK_INT;
        // The external check comes before any version test, so when it returns true a_2 is used
        // whatever the SDK level; a_2 adds nothing to m.
        if (android.support.a.c.a_2.a()) {
            a = new f.a_2();
        } else if (version >= 23) {
            a = new f.m();
        } else if (version >= 21) {
            a = new f.l();
        } else if (version >= 19) {
            a = new f.k();
        } else if (version >= 18) {
            a = new f.j();
        } else if (version >= 17) {
            a = new f.i();
        } else if (version >= 16) {
            a = new f.h();
        } else if (version >= 15) {
            a = new f.f_2();
        } else if (version >= 14) {
            a = new f.g();
        } else if (version >= 11) {
            a = new f.e();
        } else if (version >= 9) {
            a = new f.d();
        } else if (version >= 7) {
            a = new f.c();
        } else {
            a = new f.b_2();
        }

    }

    public static int a(View view) {
        return a.a(view);
    }

    public static void a(View view, int type, Paint paint) {
        a.a(view, type, paint);
    }

    public static void a(View view, boolean enable) {
        a.a(view, enable);
    }

    public static boolean b(View view) {
        return a.b(view);
    }

    public static boolean c(View view) {
        return a.c(view);
    }

    interface n {
        int a(View view);

        void a(View view, int type, Paint paint);

        void a(View view, boolean enable);

        boolean b(View view);

        boolean c(View view);
    }

    /**
     * Base for versions below 7: a returns 0, both setters do nothing and b returns true, while c
     * already delegates.
     */
    static class b_2 implements f.n {
        WeakHashMap<View, Object> a = null;

        b_2() {
        }

        public int a(View view) {
            return 0;
        }

        public void a(View view, int type, Paint paint) {
        }

        public void a(View view, boolean enable) {
        }

        public boolean b(View view) {
            return true;
        }

        public boolean c(View view) {
            // The package-qualified name is required because inside f the simple name g means the
            // nested class f.g.
            return android.support.a.e.g.a(view);
        }
    }

    static class c extends f.b_2 {
        c() {
        }
    }

    static class d extends f.c {
        d() {
        }
    }

    static class e extends f.d {
        e() {
        }

        /**
         * From API 11 the first three calls go to static methods of h instead of the base
         * defaults.
         */
        public int a(View view) {
            return android.support.a.e.h.a(view);
        }

        public void a(View view, int type, Paint paint) {
            android.support.a.e.h.a(view, type, paint);
        }

        public void a(View view, boolean enable) {
            android.support.a.e.h.a(view, enable);
        }
    }

    static class g extends f.e {
        static boolean b = false;

        g() {
        }
    }

    static class f_2 extends f.g {
        f_2() {
        }
    }

    static class h extends f.f_2 {
        h() {
        }

        /**
         * From API 16 b delegates instead of always returning true.
         */
        public boolean b(View view) {
            return android.support.a.e.i.a(view);
        }
    }

    static class i extends f.h {
        i() {
        }
    }

    static class j extends f.i {
        j() {
        }
    }

    static class k extends f.j {
        k() {
        }

        /**
         * From API 19 c delegates to j instead of the g call inherited from b_2.
         */
        public boolean c(View view) {
            return android.support.a.e.j.a(view);
        }
    }

    static class l extends f.k {
        l() {
        }
    }

    static class m extends f.l {
        m() {
        }
    }

    static class a_2 extends f.m {
        a_2() {
        }
    }
}
