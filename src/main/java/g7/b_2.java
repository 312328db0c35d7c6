package g7;

import javax.net.ssl.SSLException;

/** The logger calls QueuedLogger records (a shrunk logger interface: level checks, and message, argument and throwable calls). */
public interface b_2 {
    void a(Object paramObject, String paramString);
    boolean b();
    void c(String paramString, Object paramObject1, Object paramObject2);
    boolean d();
    void e(String paramString);
    void f(String paramString, Throwable paramThrowable);
    void g(Object paramObject, String paramString);
    String getName();
    boolean h();
    void i(Object paramObject, String paramString);
    void j(String paramString, Object paramObject1, Object paramObject2);
    void k(String paramString);
    void l(String paramString, Object... paramVarArgs);
    void m(String paramString, Throwable paramThrowable);
    void n(String paramString, Throwable paramThrowable);
    void o(String paramString, Throwable paramThrowable);
    void p(Object paramObject, String paramString);
    void q(String paramString, Throwable paramThrowable);
    void r(String paramString);
    void s(String paramString);
    void t(String paramString);
    void u(Object paramObject, String paramString);
    void v(Object paramObject, SSLException paramSSLException);
    void w(Object paramObject1, Object paramObject2);
}
