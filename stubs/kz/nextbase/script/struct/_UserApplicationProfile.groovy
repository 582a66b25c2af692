/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.struct

/** An application that an employee may log in to; login mode "1" asks a question and its answer. */
class _UserApplicationProfile {
    String appName
    String loginMode
    Map<String, String> questionAnswers = [:]

    _UserApplicationProfile(String appName, String loginMode) {
        this.appName = appName
        this.loginMode = loginMode
    }

    boolean needQuestAnsw() {
        return loginMode == '1'
    }

    void addQuestionAnswer(String[] questions, String[] answers) {
        questions.eachWithIndex { String q, int i -> questionAnswers.put(q, i < answers.length ? answers[i] : '') }
    }
}
