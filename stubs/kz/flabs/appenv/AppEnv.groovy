/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.appenv

/** The platform's environment; here only its logger, which prints its entries. */
class AppEnv {
    static final Logger logger = new Logger()
}

class Logger {
    void normalLogEntry(Object entry) {
        System.out.println(entry)
    }

    void errorLogEntry(Object entry) {
        System.err.println(entry)
    }
}
