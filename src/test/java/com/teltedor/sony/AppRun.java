/*
 * Replays a calls file line by line. Each PAGE SERVICE ACTION ARGS line runs on a named Page
 * created on first use, while wait, owner, installed and media lines go to Page's static helpers.
 * Every result is printed with its page's name.
 */
package com.teltedor.sony;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the calls file named by -Dcalls and prints what each page receives.
 * Lines: "PAGE SERVICE ACTION ARGS", "wait MS", "owner", "installed APK", "media URL MS".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private final Map<String, Page> pages = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        Page.refuseExit();
        try {
            runCalls();
        } finally {
            // The finally clears the security manager even when runCalls throws.
            System.setSecurityManager(null);
        }
    }

    private void runCalls() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String trimmed = line.trim();
            // Splitting into at most four words keeps spaces inside ARGS, so "p1 S A [1, 2]"
            // yields ARGS "[1, 2]".
            String[] words = trimmed.split("\\s+", 4);
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            } else if (words[0].equals("wait") && words.length == 2) {
                // Every page created so far takes part in the wait, in creation order.
                Page.letPass(Long.parseLong(words[1]), new ArrayList<>(pages.values()), this::print);
            } else if (words[0].equals("owner") && words.length == 1) {
                Page.owner();
            } else if (words[0].equals("installed") && words.length == 2) {
                Page.installed(words[1]);
            } else if (words[0].equals("media") && words.length == 3) {
                Page.media(words[1], Integer.parseInt(words[2]));
            } else if (words.length >= 3) {
                Page page = pages.computeIfAbsent(words[0], name -> new Page());
                for (String result : page.exec(words[1], words[2], words.length == 4 ? words[3] : "[]")) {
                    print(page, result);
                }
            } else {
                System.out.println("skipped: " + line);
            }
        }
    }

    /**
     * Finds the page's name by searching the map for that page, and prints a result from an
     * unnamed page without a name.
     */
    private void print(Page page, String result) {
        for (Map.Entry<String, Page> entry : pages.entrySet()) {
            if (entry.getValue() == page) {
                System.out.println(entry.getKey() + " " + result);
                return;
            }
        }
        System.out.println(result);
    }
}
