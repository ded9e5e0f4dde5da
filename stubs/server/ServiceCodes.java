// Part of the platform server stand-in (see PlatformServer.java).
package server;

import java.util.List;
import java.util.Map;

/**
 * Service screens: maintenance, schedules, report, firmware, OBD, NFC: the codes of this area.
 */
class ServiceCodes extends Area
{
    ServiceCodes(PlatformServer srv)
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
