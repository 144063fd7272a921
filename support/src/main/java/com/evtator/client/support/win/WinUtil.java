package com.evtator.client.support.win;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Windows helpers: programs registered for a COM ProgID (read from the registry with reg.exe),
 * their version, running instances, and opening files with their associated program.
 */
public class WinUtil {
    private static final Logger logger = Logger.getLogger(WinUtil.class.getName());

    private WinUtil() {
    }

    /** Opens the file with the program associated with its type, as a double click in the Explorer does; a failure is logged. */
    public static void shellExecuteOpen(File file) {
        try {
            // Desktop throws IOException when no program is associated. It throws runtime
            // exceptions when opening is unsupported or the file is missing. Either is only
            // logged.
            Desktop.getDesktop().open(file);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Cannot open " + file, e);
        }
    }

    /** The program of the ProgID in the registry view of the running Java, or null if not registered. */
    public static String getPathForProgID(String progId) {
        return getPathForProgID(progId, null);
    }

    /**
     * The program (path of its .exe) registered as local COM server for the ProgID, or null if none.
     * @param use32Bit true for the 32-bit registry view, false for the 64-bit one, null for the view of the running Java
     */
    public static String getPathForProgID(String progId, Boolean use32Bit) {
        String clsid = getCLSID(progId, use32Bit);
        if (clsid == null)
            return null;
        // LocalServer32 holds the server's command line, perhaps quoted and with arguments;
        // exePath cuts out the program.
        String command = regQueryDefault("HKCR\\CLSID\\" + clsid + "\\LocalServer32", use32Bit);
        return command != null ? exePath(command) : null;
    }

    /** Whether an instance of the ProgID's program is registered as running (in the running object table). */
    public static boolean checkForRunningInstance(String progId, Boolean use32Bit) {
        String clsid = getCLSID(progId, use32Bit);
        if (clsid == null)
            return false;
        try {
            // The object is looked up only to see that it exists and is let go at once.
            Dispatch d = COMUtil.getActiveObjectByCLSID(clsid);
            d.release();
            return true;
        } catch (Throwable e) {
            // Any Throwable from the lookup counts as no running instance and is logged only at
            // fine level.
            logger.fine("No running instance of " + progId + ": " + e);
            return false;
        }
    }

    /** The file version of a program, e.g. "18.5.0.57"; null if it cannot be read. */
    public static String getProgramVersion(String path) {
        // PowerShell ends a single-quoted string at a lone quote, so quotes are doubled.
        // -LiteralPath keeps characters such as [ ] from acting as wildcards.
        String out = run("powershell", "-NoProfile", "-Command",
            "(Get-Item -LiteralPath '" + path.replace("'", "''") + "').VersionInfo.FileVersion");
        // Blank output gives null, like a failed run.
        return out != null && out.trim().length() > 0 ? out.trim() : null;
    }

    private static String getCLSID(String progId, Boolean use32Bit) {
        return regQueryDefault("HKCR\\" + progId + "\\CLSID", use32Bit);
    }

    /** The path of the program in a command line: the quoted part, or the part up to the first ".exe". */
    static String exePath(String command) {
        command = command.trim();
        if (command.startsWith("\"")) {
            // A quoted path ends at the next quote, or runs to the end if there is none. E.g.
            // "\"C:\P F\a.exe\" /x" gives C:\P F\a.exe.
            int end = command.indexOf('"', 1);
            return end > 0 ? command.substring(1, end) : command.substring(1);
        }
        // Matched case-insensitively but cut from the original text, e.g. "C:\App\X.EXE
        // /Automation" gives "C:\App\X.EXE". Without .exe the path ends at the first space.
        int exe = command.toLowerCase().indexOf(".exe");
        return exe >= 0 ? command.substring(0, exe + 4) : command.split(" ")[0];
    }

    /** The default value of a registry key, or null if the key does not exist. */
    private static String regQueryDefault(String key, Boolean use32Bit) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("reg");
        cmd.add("query");
        cmd.add(key);
        cmd.add("/ve");
        if (use32Bit != null)
            cmd.add(use32Bit ? "/reg:32" : "/reg:64");
        String out = run(cmd.toArray(new String[cmd.size()]));
        if (out == null)
            return null;
        // The value line is found by its type name. The text after "_SZ" is the value, e.g.
        // "(Default)    REG_SZ    {ABC}" gives "{ABC}".
        for (String line : out.split("\r?\n")) {
            int i = line.indexOf("REG_SZ");
            if (i < 0)
                i = line.indexOf("REG_EXPAND_SZ");
            if (i >= 0)
                return line.substring(line.indexOf("_SZ", i) + 3).trim();
        }
        return null;
    }

    /** The output of the command, or null if it fails. */
    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            // All output is read before waitFor, so a full pipe cannot stall the process. Error
            // text is merged in and reaches the caller when the exit code is 0.
            return p.waitFor() == 0 ? new String(out, Charset.defaultCharset()) : null;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot run " + cmd[0], e);
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
