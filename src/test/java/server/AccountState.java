package server;

/**
 * What the platform server stand-in stored for the account area, for the tests that check it.
 */
public final class AccountState
{
    /** The app setting as the last 100071 stored it, "" when never saved. */
    public static String setting(PlatformServer srv, String key)
    {
        for (Area area : srv._areas)
        {
            // Only the first AccountCodes area is asked. "" comes only when the server has no such
            // area.
            if (area instanceof AccountCodes)
                return ((AccountCodes) area).setting(key);
        }
        return "";
    }

    /** The verification code that the stand-in last made for the phone, "" when none is pending. */
    public static String code(PlatformServer srv, String phone)
    {
        for (Area area : srv._areas)
        {
            if (area instanceof AccountCodes)
                return ((AccountCodes) area).code(phone);
        }
        return "";
    }
}
