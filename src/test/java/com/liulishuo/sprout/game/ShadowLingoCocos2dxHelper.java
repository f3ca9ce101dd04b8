package com.liulishuo.sprout.game;

import com.liulishuo.lingococos2dx.LingoCocos2dxHelper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Cocos engine's native search paths, which the stand-in engine has no library for: keeps the
 * paths the app sets through LingoCocos2dxHelper's native calls, so a test can read what the
 * engine would search.
 */
@Implements(LingoCocos2dxHelper.class)
public class ShadowLingoCocos2dxHelper {
    static final List<String> searchPaths = new ArrayList<>();

    @Implementation
    protected static void clearSearchPath() {
        searchPaths.clear();
    }

    @Implementation
    protected static void addSearchPath(String searchPath, boolean front) {
        if (front) {
            searchPaths.add(0, searchPath);
        } else {
            searchPaths.add(searchPath);
        }
    }
}
