/*
 * Keeps one process-wide TURN server list, created empty on first access; callers check its size
 * to decide whether to fetch.
 */
package net.pelvonia.crossplatform.app.domain;

import java.util.ArrayList;
import java.util.List;

public class IceServerParam {

    private static List<TurnServer> _turnServers = null;

    public static List<TurnServer> KmebTurnServers(){
        if (_turnServers == null){
            _turnServers = new ArrayList<TurnServer>();
        }
        return _turnServers;
    }

}
