/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import java.util.concurrent.atomic.AtomicInteger

/**
 * Sends mail by writing each message as a file (To, Subject, a blank line, the body) into the
 * outbox folder: the system property bgz.outbox, by default bgz-outbox in the temp folder.
 */
class _MailAgent {
    private static final AtomicInteger SEQUENCE = new AtomicInteger()

    static File getOutbox() {
        return new File(System.getProperty('bgz.outbox', new File(System.getProperty('java.io.tmpdir'), 'bgz-outbox').path))
    }

    boolean sendMail(Collection recipients, String subject, String body) {
        List to = recipients.findAll { it != null && it.toString().trim() }.collect { it.toString().trim() }
        if (!to) {
            return false
        }
        File dir = getOutbox()
        dir.mkdirs()
        String name = String.format('mail-%d-%04d.eml', System.currentTimeMillis(), SEQUENCE.incrementAndGet())
        new File(dir, name).setText('To: ' + to.join(', ') + '\nSubject: ' + subject + '\n\n' + body, 'UTF-8')
        return true
    }
}
