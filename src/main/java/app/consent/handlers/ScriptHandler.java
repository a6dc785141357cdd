package app.consent.handlers;

/**
 * The abstraction of JavaScript evaluation. The tag can be used for storing the resulting JSON in the Preferences. The
 * data expression represents the JavaScript getter path, and saveData persists the result.
 */
public interface ScriptHandler {

    /**
     * Returns a javascript: URL whose call goes to the matching JsBridge method through evalObj.
     */
    String getEvaluationScript();

    String getDataExpression();

    void saveData(String data);

    String getTag();
}
