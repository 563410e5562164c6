// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final List<ServerSubLevel> subLevels = new CopyOnWriteArrayList<>();

    public void add(ServerSubLevel subLevel) {
        subLevels.add(subLevel);
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }
}
