package app.consent.bridge;

/**
 * Bean class for giving String groups as return value.
 */
public class CookieGroups {

    /**
     * JSON object mapping group id to integer status; stays null when no groups were parsed.
     */
    public String groupsJson;
}
