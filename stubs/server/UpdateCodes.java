// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.List;
import java.util.Map;

/**
 * Push, app update and screen updates from the server: the codes of this area.
 */
class UpdateCodes extends Area
{
    UpdateCodes(PlatformServer srv)
    {
        super(srv);
    }

    @Override
    Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes)
    {
        return null;
    }
}
