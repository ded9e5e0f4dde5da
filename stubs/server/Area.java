// Part of the platform server stand-in (see PlatformServer.java): the transaction codes of one
// area of the app, answered from the server's state.
package server;

import java.util.List;
import java.util.Map;

/**
 * The codes of one area. PlatformServer asks each area in turn, after the session check, with
 * the server locked; an area keeps its own records and reads the account's devices and their
 * status from the server.
 */
abstract class Area
{
    final PlatformServer _srv;

    Area(PlatformServer srv)
    {
        _srv = srv;
    }

    /**
     * The reply to a request of this area, or null when code is not one of its codes.
     */
    abstract Map<String, Object> answer(PlatformServer.Link link, String code, String ssn, Map<String, Object> body,
            List<Object[]> pushes);
}
