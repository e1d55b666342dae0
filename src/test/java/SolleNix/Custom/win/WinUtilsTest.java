/*
 * Tests WinUtils by reading back, under the directory named by the WINROOT environment variable,
 * the files its calls produce, with registry values at paths under "registry/". Missing values
 * read as null, so several assertions concatenate reads and expect the literal text "null". The
 * exitDeletes test runs this class's main in a child JVM.
 */
package SolleNix.Custom.win;

import static SolleNix.Custom.win.WinUtils.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WinUtilsTest {
    /**
     * If WINROOT is unset, ROOT is null and new File(null, path) resolves path against the working
     * directory.
     */
    static final String ROOT = System.getenv("WINROOT"), CV = "/Software/Microsoft/Windows/CurrentVersion/";

    /**
     * Returns null rather than throwing for a missing file, which lets assertions like "nullB"
     * check absence and presence in one comparison.
     */
    static String read(String path) throws Exception {
        File f = new File(ROOT, path);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }

    @Test
    public void specialFolders() {
        String[] menu = new String[2], desktop = new String[1];
        getStartMenuProgramsPath(menu);
        getDesktopPath(desktop);
        assertTrue(new File(menu[1]).isDirectory() && menu[0].endsWith("user/Start Menu/Programs") && desktop[0].endsWith("user/Desktop"));
    }

    @Test
    public void diskFreeSpace() {
        long[] mbs = new long[2];
        // Three drive letters but only two slots: C is expected non-negative and Q is expected to
        // report -1.
        getDiskFreeSpace("CQZ", mbs);
        assertTrue(mbs[0] >= 0 && mbs[1] == -1);
    }

    @Test
    public void shortcut() throws Exception {
        createShortcut(ROOT + "/A.lnk", "a.exe", "-x", null, 1, "A");
        // A null working directory is expected to be written as an empty value.
        assertEquals("Target=a.exe\nArguments=-x\nWorkingDirectory=\nShowCommand=1\nDescription=A\n", read("A.lnk"));
    }

    @Test
    public void winArgs() {
        // Quotes around %1 are expected to be dropped when the argument has no space, while "b c"
        // below gets quoted.
        assertEquals("a b", substituteWinArgs("a \"%1\"", "b", null));
        assertEquals("a \"b c\" -x", substituteWinArgs("a %1", "b c", "-x"));
        assertEquals("a b", substituteWinArgs("a %*", "b", ""));
        assertEquals("a b ", substituteWinArgs("a %1 %*", "b", null));
        // With no placeholder in the command, the argument and extras are expected to be appended.
        assertEquals("a b -x", substituteWinArgs("a", "b", "-x"));
    }

    @Test
    public void fileAssociation() throws Exception {
        String[] actions = { "open", "print" };
        createFileAssociation(".w", "W", null, actions, "open", 0, "W", null, "w %1", new boolean[] { true, false }, true, true);
        createFileAssociation(".w", "V", null, actions, "open", 0, "V", null, "v %1", new boolean[2], false, true);
        // Removing V's command is expected to leave W's in place, and only open had its flag set,
        // so W has ddeexec for open but none for print.
        removeFileAssociation(".w", actions, "v %1", false, false);
        assertEquals("w %1[open(\"%1\")]null", getFileAssociation(".w", "print") + read("registry/HKEY_CLASSES_ROOT/W/shell/open/ddeexec/@")
                + read("registry/HKEY_CLASSES_ROOT/W/shell/print/ddeexec/@"));
        removeFileAssociation(".w", actions, "w %1", true, false);
        assertNull(getFileAssociation(".w", "open"));
    }

    @Test
    public void uninstallEntry() throws Exception {
        String key = "registry/HKEY_CURRENT_USER" + CV + "Uninstall/";
        addUninstallEntry("C:\\A", "A", "C:\\A\\un.exe /S", false, true, false);
        addUninstallEntry("C:\\B", "B", "C:\\B\\un.exe", false, true, false);
        assertEquals("C:\\A\\un.exe /S", read(key + "A/UninstallString"));
        // Matched by uninstaller path without the "/S" switch; only A's entry is expected to go,
        // B's stays.
        removeUninstallEntry("C:\\A\\un.exe", false);
        assertEquals("nullB", read(key + "A/DisplayName") + read(key + "B/DisplayName"));
    }

    @Test
    public void startupItem() throws Exception {
        String item = "registry/HKEY_LOCAL_MACHINE" + CV + "RunServices/I";
        createStartupItem("I", "old.exe", false, false, true);
        // Re-creating "I" with different flags is expected to move it from the per-user Run key to
        // the machine-wide RunServices key.
        createStartupItem("I", "i.exe", true, true, false);
        assertEquals("nulli.exe", read("registry/HKEY_CURRENT_USER" + CV + "Run/I") + read(item));
        removeStartupItem("I", false, false);
        assertNull(read(item));
    }

    /**
     * Entry point for the child JVM in exitDeletes; the file is listed before its directory, so
     * the directory is empty when its turn comes.
     */
    public static void main(String[] args) {
        deleteOnExit(new File[] { new File(args[0], "f"), new File(args[0]) });
    }

    @Test
    public void exitDeletes() throws Exception {
        File tmp = new File("target/" + System.nanoTime()), dir = new File(tmp, "d");
        dir.mkdirs();
        new File(dir, "f").createNewFile();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target", "-Djava.io.tmpdir=" + tmp, "-cp",
                System.getProperty("java.class.path"), getClass().getName(), dir.getPath()).start().waitFor();
        // Polls up to 50 times at 100 ms, about five seconds, since the deletion may finish after
        // the child exits.
        for (int i = 0; i < 50 && tmp.list().length > 0; i++)
            Thread.sleep(100);
        assertEquals(0, tmp.list().length);
    }

    @Test
    public void restart() throws Exception {
        // Scheduling deletion must leave pom.xml in place until restart; moving a file that does
        // not exist is expected to fail.
        assertTrue(deleteOnRestart("pom.xml") && new File("pom.xml").exists() && !moveOnRestart("none", "moved"));
        // The pending rename is expected to end with pom.xml followed by an empty destination.
        assertTrue(read("registry/HKEY_LOCAL_MACHINE/SYSTEM/CurrentControlSet/Control/Session Manager/PendingFileRenameOperations")
                .endsWith("pom.xml\n\n"));
    }
}
