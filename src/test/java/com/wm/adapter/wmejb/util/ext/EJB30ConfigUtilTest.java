/*
 * JUnit tests for EJB30ConfigUtil that write a config.xml under a temporary user.dir, force the
 * singleton to reload and assert what it answers for various provider URLs. Before each test
 * user.dir points at the temporary root, and after each test the loaded configuration is
 * invalidated and the real user.dir restored, so no test sees another's file. Helpers build the
 * XML fragments and client jars, and reload() invalidates and re-fetches the singleton the way
 * callers do. One test reads the repository's own config by restoring user.dir, and another runs
 * the class's main in a child JVM.
 */
package com.wm.adapter.wmejb.util.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EJB30ConfigUtilTest {

    /**
     * Used as the providerURL of the fallback entry, which answers for any URL that has no entry
     * of its own.
     */
    private static final String STAR = "*";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String savedUserDir;

    @Before
    public void useTemporaryUserDir() {
        savedUserDir = System.getProperty("user.dir");
        // The utility finds packages/WmEJBAdapter/config under user.dir, so this redirects all
        // loading into the temporary folder.
        System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void restoreUserDir() {
        // Invalidating first drops whatever this test loaded, so the next test's first
        // getConfigUtil reads its own file rather than a cached one.
        EJB30ConfigUtil.getConfigUtil().invalidateConfiguration();
        System.setProperty("user.dir", savedUserDir);
    }

    /** <user dir>/packages/WmEJBAdapter/config/config.xml */
    private File configFile() {
        return new File(tmp.getRoot(), "packages/WmEJBAdapter/config/config.xml");
    }

    private void writeConfig(File file, String xml) throws IOException {
        // Creates the config directory on first write; its boolean result is ignored because the
        // directory may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes configFile() with these appServer elements. */
    private void writeConfig(String appServers) throws IOException {
        writeConfig(configFile(), "<ejbConfig>" + appServers + "</ejbConfig>");
    }

    private static String appServer(String providerURL, String body) {
        return "<appServer providerURL=\"" + providerURL + "\">" + body + "</appServer>";
    }

    /**
     * Wraps one name in the restricted list that isValidWeblogicJNDIName consults.
     */
    private static String weblogic(String jndiName) {
        return "<restrictedJNDINames><weblogic><jndiName>" + jndiName
                + "</jndiName></weblogic></restrictedJNDINames>";
    }

    /** Reloads the way a caller of the singleton does. */
    private static EJB30ConfigUtil reload() {
        // Without the invalidate, getConfigUtil would keep answering from the configuration
        // already loaded and ignore a rewritten file.
        EJB30ConfigUtil.getConfigUtil().invalidateConfiguration();
        return EJB30ConfigUtil.getConfigUtil();
    }

    private static File writeJar(File jar, String... entries) throws IOException {
        jar.getParentFile().mkdirs();
        // Every entry is left empty; the tests depend only on entry names, and closing the stream
        // finishes the jar so it can be read.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.closeEntry();
            }
        }
        return jar;
    }

    @Test
    public void exactProviderURLAnswersFirstAndOtherURLsFallBackToStar() throws IOException {
        writeConfig(appServer("t3://one:7001", weblogic("ejb/One"))
                + appServer(STAR, weblogic("ejb/Star")));
        EJB30ConfigUtil util = reload();

        assertFalse(util.isValidWeblogicJNDIName("ejb/One", "t3://one:7001"));
        assertTrue(util.isValidWeblogicJNDIName("ejb/Star", "t3://one:7001"));
        // the key is case-sensitive, so this URL gets the "*" entry
        assertTrue(util.isValidWeblogicJNDIName("ejb/One", "T3://ONE:7001"));
        assertFalse(util.isValidWeblogicJNDIName("ejb/Star", "T3://ONE:7001"));

        // an appServer without providerURL is skipped and the others still load
        writeConfig("<appServer>" + weblogic("ejb/NoURL") + "</appServer>" + appServer(STAR, weblogic("ejb/Star")));
        util = reload();
        // Only the star entry survives loading, so ejb/NoURL from the skipped element is valid and
        // ejb/Star is restricted.
        assertTrue(util.isValidWeblogicJNDIName("ejb/NoURL", "t3://one:7001"));
        assertFalse(util.isValidWeblogicJNDIName("ejb/Star", "t3://one:7001"));
    }

    @Test
    public void firstUseFromManyThreadsBuildsOneInstance() throws Exception {
        writeConfig(appServer(STAR, weblogic("ejb/Star")));
        Field singleton = EJB30ConfigUtil.class.getDeclaredField("ejb30ConfigUtil");
        singleton.setAccessible(true);
        // Clearing the static field through reflection makes the next getConfigUtil build a new
        // instance, so the race below really is a first use.
        singleton.set(null, null);
        int threads = 8;
        // The barrier releases all eight threads together, so their first calls overlap as closely
        // as possible.
        CyclicBarrier start = new CyclicBarrier(threads);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<EJB30ConfigUtil>> results = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            results.add(pool.submit(() -> {
                start.await();
                return EJB30ConfigUtil.getConfigUtil();
            }));
        }
        Set<EJB30ConfigUtil> built = new HashSet<>();
        for (Future<EJB30ConfigUtil> result : results) {
            built.add(result.get());
        }
        pool.shutdown();
        // All eight threads must have received the very same object; two distinct instances would
        // make the set larger than one.
        assertEquals(1, built.size());
    }

    @Test
    public void noStarEntryMissingOrMalformedFileGiveDefaults() throws IOException {
        writeConfig(appServer("t3://one:7001", weblogic("ejb/One")
                + "<jndiTreeSearchOption><nameSearch>true</nameSearch></jndiTreeSearchOption>"));
        // The file has only an exact entry, so another URL finds neither its own entry nor a star
        // entry and gets the defaults.
        assertDefaults(reload(), "t3://other:7001");

        File config = configFile();
        assertTrue(config.delete());
        assertDefaults(reload(), "t3://one:7001");

        // A truncated document cannot be parsed, and the test expects defaults rather than a
        // thrown exception.
        writeConfig(config, "<ejbConfig><appServer providerURL=\"*\">");
        assertDefaults(reload(), "t3://one:7001");
    }

    /**
     * Defaults are empty lists, both searches off, every JNDI name valid and no interface name
     * allowed.
     */
    private static void assertDefaults(EJB30ConfigUtil util, String providerURL) {
        assertTrue(util.getJNDINames(providerURL).isEmpty());
        assertTrue(util.getJNDIContexts(providerURL).isEmpty());
        assertTrue(util.getClientJars(providerURL).isEmpty());
        assertFalse(util.jndiNameSearchAllowed(providerURL));
        assertFalse(util.jndiContextSearchAllowed(providerURL));
        assertTrue(util.isValidWeblogicJNDIName("ejb/One", providerURL));
        assertFalse(util.isInterfaceNameAllowed("com.acme.FooHome", providerURL));
    }

    @Test
    public void reloadAnswersFromTheChangedFileAndEmptiesListsHandedOutBefore() throws IOException {
        String search = "<jndiTreeSearchOption><nameSearch>true</nameSearch></jndiTreeSearchOption>";
        writeConfig(appServer(STAR, search + "<jndiNames><jndiName>ejb/Old</jndiName></jndiNames>"));
        // The raw list is kept across the reload to check what happens to lists already handed
        // out.
        ArrayList before = reload().getJNDINames("t3://any");
        assertEquals(Arrays.asList("ejb/Old"), before);

        writeConfig(appServer(STAR, search + "<jndiNames><jndiName>ejb/New</jndiName></jndiNames>"));
        assertEquals(Arrays.asList("ejb/New"), reload().getJNDINames("t3://any"));
        // The old list is emptied by the reload rather than left holding ejb/Old, so a caller that
        // kept it sees no stale names.
        assertTrue(before.isEmpty());
    }

    @Test
    public void restrictedJNDINamesStayApartPerServerType() throws IOException {
        writeConfig(appServer(STAR, "<restrictedJNDINames>"
                + "<weblogic><jndiName>ejb/W</jndiName></weblogic>"
                + "<websphere><jndiName>ejb/S</jndiName></websphere>"
                + "<JBoss><jndiName>ejb/J</jndiName></JBoss>"
                + "</restrictedJNDINames>"));
        EJB30ConfigUtil util = reload();
        String url = "t3://any";

        assertFalse(util.isValidWeblogicJNDIName("ejb/W", url));
        assertTrue(util.isValidWebsphereJNDIName("ejb/W", url));
        assertTrue(util.isValidJBossJNDIName("ejb/W", url));

        assertTrue(util.isValidWeblogicJNDIName("ejb/S", url));
        assertFalse(util.isValidWebsphereJNDIName("ejb/S", url));
        assertTrue(util.isValidJBossJNDIName("ejb/S", url));

        assertTrue(util.isValidWeblogicJNDIName("ejb/J", url));
        assertTrue(util.isValidWebsphereJNDIName("ejb/J", url));
        assertFalse(util.isValidJBossJNDIName("ejb/J", url));

        // A null name is reported valid for all three server types.
        assertTrue(util.isValidWeblogicJNDIName(null, url));
        assertTrue(util.isValidWebsphereJNDIName(null, url));
        assertTrue(util.isValidJBossJNDIName(null, url));

        assertTrue(util.isJNDINameRestricted(util.JBOSS, "ejb/J", url));
        // A server type that matches none of the known constants, such as 7, is reported as not
        // restricted.
        assertFalse(util.isJNDINameRestricted(7, "ejb/J", url));
    }

    @Test
    public void jndiTreeSearchTakesOnlyNamesAndContextsAfterTheOption() throws IOException {
        // The names and contexts placed before the search option are dropped, as are the empty
        // elements; TRUE counts as true, but yes does not.
        writeConfig(appServer(STAR,
                "<jndiContexts><jndiContext>early/ctx</jndiContext></jndiContexts>"
                + "<jndiNames><jndiName>ejb/Early</jndiName></jndiNames>"
                + "<jndiTreeSearchOption><contextSearch>true</contextSearch>"
                + "<nameSearch>TRUE</nameSearch></jndiTreeSearchOption>"
                + "<jndiContexts><jndiContext>ejb/ctx</jndiContext><jndiContext/></jndiContexts>"
                + "<jndiNames><jndiName>ejb/Name</jndiName><jndiName></jndiName></jndiNames>")
                + appServer("t3://off:7001",
                "<jndiTreeSearchOption><contextSearch>yes</contextSearch></jndiTreeSearchOption>"
                + "<jndiContexts><jndiContext>ejb/ctx</jndiContext></jndiContexts>"));
        EJB30ConfigUtil util = reload();

        assertTrue(util.jndiNameSearchAllowed("t3://any"));
        assertTrue(util.jndiContextSearchAllowed("t3://any"));
        assertEquals(Arrays.asList("ejb/Name"), util.getJNDINames("t3://any"));
        assertEquals(Arrays.asList("ejb/ctx"), util.getJNDIContexts("t3://any"));

        assertFalse(util.jndiContextSearchAllowed("t3://off:7001"));
        assertFalse(util.jndiNameSearchAllowed("t3://off:7001"));
        // Because contextSearch is not true for this URL, its context list comes back empty even
        // though one is listed after the option.
        assertEquals(Collections.emptyList(), util.getJNDIContexts("t3://off:7001"));
    }

    @Test
    public void clientJarClassesAllowTheirInterfaceNames() throws IOException {
        // A bare file name is looked for under packages/WmEJBAdapter/code/jars, while an absolute
        // path is used as it stands.
        writeJar(new File(tmp.getRoot(), "packages/WmEJBAdapter/code/jars/client.jar"),
                "META-INF/MANIFEST.MF", "com/acme/FooHome.class", "com/acme/Outer$Inner.class");
        File pathJar = writeJar(new File(tmp.getRoot(), "elsewhere/other.jar"), "com/acme/BarHome.class");
        String pathName = pathJar.getAbsolutePath();
        writeConfig(appServer(STAR, "<ejbClientJars><jarFileName>missing.jar</jarFileName>"
                + "<jarFileName>client.jar</jarFileName>"
                + "<jarFileName>" + pathName + "</jarFileName></ejbClientJars>"));
        EJB30ConfigUtil util = reload();

        // The list keeps every configured name in file order, including missing.jar, which
        // contributes no classes.
        assertEquals(Arrays.asList("missing.jar", "client.jar", pathName), util.getClientJars("t3://any"));
        assertTrue(util.isInterfaceNameAllowed("com.acme.FooHome", "t3://any"));
        assertTrue(util.isInterfaceNameAllowed("com.acme.Outer$Inner", "t3://any"));
        assertTrue(util.isInterfaceNameAllowed("com.acme.BarHome", "t3://any"));
        // Only dotted class names match; the slash form and the manifest entry, which is not a
        // class, are both refused.
        assertFalse(util.isInterfaceNameAllowed("com/acme/FooHome", "t3://any"));
        assertFalse(util.isInterfaceNameAllowed("META-INF.MANIFEST", "t3://any"));
    }

    @Test
    public void shippedConfigAnswersEveryURLThroughStar() {
        // Restores the real user.dir so the repository's shipped config.xml is read; this relies
        // on the tests running from the repository root.
        System.setProperty("user.dir", savedUserDir);
        EJB30ConfigUtil util = reload();

        assertTrue(util.jndiNameSearchAllowed("t3://any"));
        assertTrue(util.jndiContextSearchAllowed("t3://any"));
        assertFalse(util.getJNDINames("t3://any").isEmpty());
        assertFalse(util.getJNDIContexts("t3://any").isEmpty());
        assertFalse(util.getClientJars("t3://any").isEmpty());
        assertFalse(util.isValidWeblogicJNDIName("weblogic.management.home", "t3://any"));
        assertFalse(util.isValidWebsphereJNDIName("jta/usertransaction", "t3://any"));
        assertFalse(util.isValidJBossJNDIName("UserTransaction", "t3://any"));
    }

    @Test
    public void configDirPathLiesUnderTheUserDir() {
        String fs = File.separator;
        // The returned path ends with a separator, so callers can append a file name directly.
        assertEquals(tmp.getRoot().getAbsolutePath() + fs + "packages" + fs + "WmEJBAdapter" + fs
                + "config" + fs, EJB30ConfigUtil.getConfigUtil().getConfigDirPath());
    }

    @Test
    public void debugAttributeTurnsLoggingOn() throws IOException {
        File config = configFile();
        writeConfig(config, "<ejbConfig debug=\"true\">" + appServer(STAR, "") + "</ejbConfig>");
        String printed = printedBy(EJB30ConfigUtilTest::reload);
        assertTrue(EJB30ConfigUtil.getConfigUtil().getDebugFlag());
        // With debug on, loading prints each entry, including a line naming its provider URL.
        assertTrue(printed, printed.contains("providerURL : *"));

        writeConfig(config, "<ejbConfig>" + appServer(STAR, "") + "</ejbConfig>");
        // This reload's output is not checked; the assertion of silence is made on the reload
        // after the flag is seen to be false.
        printedBy(EJB30ConfigUtilTest::reload);
        assertFalse(EJB30ConfigUtil.getConfigUtil().getDebugFlag());
        assertEquals("", printedBy(EJB30ConfigUtilTest::reload));
    }

    private static String printedBy(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends every print straight into the buffer, and the finally block restores
        // System.out even if the action throws.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void mainLoadsTheDevelopersTestFile() throws Exception {
        File workDir = tmp.newFolder("work");
        // main reads this fixed relative path, so the file is created at that path under the
        // child's working directory.
        writeConfig(new File(workDir, "D:/P4-New/at/main/EnterpriseJavaBeans/WmEJBAdapter/config/config.xml"),
                "<ejbConfig debug=\"true\">" + appServer(STAR, weblogic("ejb/Main")) + "</ejbConfig>");
        // The classpath is the directory or jar from which EJB30ConfigUtil was itself loaded.
        String classes = new File(EJB30ConfigUtil.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getAbsolutePath();
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(),
                "-cp", classes, EJB30ConfigUtil.class.getName())
                .directory(workDir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(output, 0, process.waitFor());
        assertTrue(output, output.contains("providerURL : *"));
        // Proves the child loaded the test file: the restricted name appears in main's debug
        // listing at index 0.
        assertTrue(output, output.contains("Weblogic JNDI  [0] ejb/Main"));
    }
}
