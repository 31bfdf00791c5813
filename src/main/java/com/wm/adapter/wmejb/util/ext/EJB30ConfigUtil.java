/*
 * Loads per-server EJB lookup settings from an XML file and answers queries about them.
 * getConfigUtil creates one shared instance whose constructor runs initConfig. initConfig empties
 * the map and calls init, which parses the file, reads the ejbConfig debug attribute, and builds
 * one AppServerConfig for each appServer element, keyed by its providerURL attribute. Each child
 * element of an appServer goes to a loader that fills that entry's lists and flags; client jar
 * names are also opened to collect their class names. Query methods look up the entry for a
 * provider URL, fall back to the "*" entry, and otherwise return empty or default answers.
 */
package com.wm.adapter.wmejb.util.ext;

import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

    /**
     * The constructor is private, so callers get an instance through getConfigUtil. main is the
     * only other place that builds one, and that instance is not shared.
     */
    public final class EJB30ConfigUtil {

        /**
         * Created on first use by getConfigUtil, which is synchronized so that only one instance
         * is built.
         */
        private static EJB30ConfigUtil ejb30ConfigUtil = null;

        /**
         * Maps each providerURL string to its AppServerConfig. A later appServer element with the
         * same providerURL replaces the earlier entry, because put overwrites.
         */
        private HashMap configMap = new HashMap();

        /**
         * Set true by initConfig once init returns, even when the file could not be parsed and the
         * map is empty. It is reset only by invalidateConfiguration, so until then getConfigUtil
         * does not reread the file.
         */
        private boolean initialized = false;

        // Constants for ApplicationServer Types
        public final int WEBLOGIC = 0;

        /**
         * These values are the serverType codes that isJNDINameRestricted compares against. Any
         * other int matches none of them, so the name is reported as not restricted.
         */
        public final int WEBSPHERE = 1;

        public final int JBOSS = 2;

        /**
         * Map key of the fallback entry, which is an appServer element whose providerURL attribute
         * is "*". getServerConfig uses it when a provider URL has no entry of its own.
         */
        public final String defaultKey = "*";

        /**
         * Gates both log methods. On first load it is false until init reads the debug attribute,
         * so messages from the constructor and from parsing are not printed. On a reload it keeps
         * its previous value until checkForDebugFlag sets it again.
         */
        private boolean debugFlag = false;

        /**
         * Settings for one providerURL. The load methods fill it during init and query methods
         * only read it afterward. The getters hand out these lists directly, so callers hold the
         * same lists that cleanup later empties.
         */
        private class AppServerConfig {

            // Variables to store Restricted JNDI Names for Weblogic,
            // Websphere and JBoss
            public ArrayList restrictedWeblogicJNDINames = new ArrayList();

            public ArrayList restrictedWebsphereJNDINames = new ArrayList();

            public ArrayList restrictedJBossJNDINames = new ArrayList();

            /**
             * Both flags must be true before jndiContexts and jndiNames are loaded, because those
             * loaders add entries only when the flag is already set. Inside an appServer element,
             * jndiTreeSearchOption therefore has to come before jndiContexts and jndiNames.
             */
            public boolean contextSearchOption = false;

            public boolean nameSearchOption = false;

            // List of JNDI Contexts & JNDI Names to be searched on for
            // including
            // in the 'Tree' view
            public ArrayList jndiContexts = new ArrayList();

            public ArrayList jndiNames = new ArrayList();

            // List to hold EJB Client Jar

            private ArrayList ejbClientJars = new ArrayList();

            // List of Java Classes from the above Jar.
            // Used for checking allowed interface names.
            private ArrayList ejbClientJarsClasses = new ArrayList();

            public AppServerConfig() {
            }

            /**
             * Empties every list and resets both flags to false. The outer cleanup calls it before
             * clearing the map, so lists handed out earlier by the getters also become empty.
             */
            public synchronized void cleanup() {
                // Clear all ArrayLists;
                restrictedWeblogicJNDINames.clear();
                restrictedWebsphereJNDINames.clear();
                restrictedJBossJNDINames.clear();
                contextSearchOption = false;
                nameSearchOption = false;
                ejbClientJars.clear();
                ejbClientJarsClasses.clear();
                jndiContexts.clear();
                jndiNames.clear();
            }

        }

        /**
         * Loads the configuration at once. With isServerEnv true the file comes from under the
         * server user directory; with false it comes from getTestConfigXmlFilePath.
         */
        private EJB30ConfigUtil(boolean isServerEnv) {
            log("Creating Config Object. Hash Code : " + hashCode());
            initConfig(isServerEnv);
        }

        /**
         * Synchronized on the class, so concurrent first calls create only one instance. After
         * invalidateConfiguration this same instance is reloaded here rather than replaced. Right
         * after construction the second check finds it initialized and does nothing.
         */
        public static synchronized EJB30ConfigUtil getConfigUtil() {
            if (ejb30ConfigUtil == null) {
                ejb30ConfigUtil = new EJB30ConfigUtil(true);
            }

            // check if the configuration is initialized
            if (!(ejb30ConfigUtil.isInitialized())) {
                ejb30ConfigUtil.initConfig(true);
            }
            return ejb30ConfigUtil;
        }

        public synchronized boolean isInitialized() {
            return initialized;
        }

        /**
         * Empties the map and marks the configuration uninitialized without rereading the file.
         * The file is read again on the next getConfigUtil or initConfig call. Until then lookups
         * find no entry: lists are empty, flags are false and every JNDI name counts as valid.
         */
        public synchronized void invalidateConfiguration() {
            log("Invalidating EJB Configuration. Hash Code : " + hashCode());
            if (initialized) {
                cleanup();
                initialized = false;
            } else {
                log("Configuration is Not yet initialized !!");
            }
        }

        /**
         * Walks the map values and empties each AppServerConfig before dropping the map entries.
         * The instanceof check skips any value that is not an AppServerConfig.
         */
        public synchronized void cleanup() {
            // Invoke cleanup methods on EACH Value in map
            Set keySet = configMap.keySet();
            Iterator iter = keySet.iterator();
            while (iter.hasNext()) {
                Object value = configMap.get(iter.next());
                if (value instanceof AppServerConfig) {
                    ((AppServerConfig) value).cleanup();
                }
            }
            // now clear the configMap
            configMap.clear();
        }

        /**
         * Does nothing when the configuration is already initialized, so a reload needs
         * invalidateConfiguration first.
         */
        public synchronized void initConfig(boolean isServerEnv) {
            log("Initializing Configuration. Hash Code : " + hashCode());
            if (!initialized) {
                // clean up before initializing
                cleanup();
                init(isServerEnv);
                initialized = true;
            } else {
                log("Configuration is already initialized !!");
            }
        }

        /**
         * Chooses the file, parses it and rebuilds configMap. When parseFile returns null, the map
         * keeps whatever cleanup left, which is empty when called from initConfig.
         */
        private void init(boolean isServerEnv) {
            File path = null;
            if (isServerEnv) {
                path = getConfigXmlFilePath();
            } else {
                path = getTestConfigXmlFilePath();
            }
            Document doc = parseFile(path);
            if (doc != null) {
                // remove all entries & clear
                cleanup();

                // check if debug is on or not
                debugFlag = checkForDebugFlag(doc);

                // Fetch all the 'appServer' elements of the document
                NodeList appServers = doc.getElementsByTagName("appServer");
                for (int i = 0; i < appServers.getLength(); i++) {
                    Node root = appServers.item(i);

                    // Whitespace between elements arrives as text nodes, so only element nodes are
                    // processed.
                    if (root.getNodeType() == Node.ELEMENT_NODE) {

                        String nodeName = root.getNodeName();
                        log("nodeName : " + nodeName);
                        // The providerURL attribute's value becomes the map key. An appServer
                        // element without one is skipped.
                        if (nodeName.equalsIgnoreCase("appServer")) {
                            // Load the child nodes of this app server
                            NodeList children = root.getChildNodes();
                            // Fetch the Attributes of the Root Node
                            NamedNodeMap nodeMap = root.getAttributes();
                            // Fetch the Value Node of this node
                            Node providerURLNode = nodeMap
                                    .getNamedItem("providerURL");
                            if (providerURLNode == null) {
                                continue;
                            }
                            // Fetch the provider URL
                            String providerURL = providerURLNode.getNodeValue();
                            log("providerURL : " + providerURL);

                            // Child elements are handled in document order. Unknown names are
                            // ignored. A repeated element appends to the lists already filled, and
                            // for the flags the last value wins.
                            AppServerConfig serverConfig = new AppServerConfig();
                            for (int j = 0; j < children.getLength(); j++) {
                                Node child = children.item(j);
                                if (child.getNodeType() == Node.ELEMENT_NODE) {
                                    String childName = child.getNodeName();
                                    log("nodeName1 : " + childName);
                                    NodeList grandChildren = child
                                            .getChildNodes();
                                    if (childName.equals("restrictedJNDINames")) {
                                        loadRestrictedJNDINames(grandChildren,
                                                serverConfig);
                                    } else if (childName
                                            .equals("jndiTreeSearchOption")) {
                                        loadJNDITreeSearchOption(grandChildren,
                                                serverConfig);
                                    } else if (childName.equals("jndiContexts")) {
                                        loadJNDIContextSearchOptions(
                                                grandChildren, serverConfig);
                                    } else if (childName.equals("jndiNames")) {
                                        loadJNDINameSearchOptions(grandChildren,
                                                serverConfig);
                                    } else if (childName.equals("ejbClientJars")) {
                                        loadEJBClientJars(grandChildren,
                                                serverConfig);
                                    }
                                }
                            }
                            // Replaces any earlier entry with the same providerURL, including an
                            // earlier "*" entry.
                            configMap.put(providerURL, serverConfig);
                        }
                    }
                }
            }

            debugConfiguration("t3://localhost");
        }

        public boolean getDebugFlag() {
            return debugFlag;
        }

        private void logList(ArrayList list, String name) {
            for (int i = 0; i < list.size(); i++) {
                log(name + " [" + i + "] " + list.get(i));
            }
        }

        /**
         * Of the three restricted-name lists, only the WEBLOGIC one is logged. Output appears only
         * when debugFlag is true.
         */
        private void debugConfiguration(String providerURL) {
            // Logs the loaded configuration options
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig == null) {
                return;
            }

            logList(serverConfig.restrictedWeblogicJNDINames,
                    "Weblogic JNDI ");
            logList(serverConfig.ejbClientJars, "Client Jar ");
            logList(serverConfig.ejbClientJarsClasses, "Client Jar Classes ");
            logList(serverConfig.jndiContexts, "JNDI Contexts ");
            logList(serverConfig.jndiNames, "JNDI Names");
        }

        /**
         * Reads the debug attribute of each ejbConfig element found at any depth. Boolean.valueOf
         * gives true only for "true" in any case, so any other text gives false. With several
         * ejbConfig elements, the last one that has a debug attribute decides.
         */
        private boolean checkForDebugFlag(Document doc) {
            boolean debug = false;
            NodeList ejbConfigNodes = doc.getElementsByTagName("ejbConfig");
            if (ejbConfigNodes != null) {
                for (int i = 0; i < ejbConfigNodes.getLength(); i++) {
                    Node root = ejbConfigNodes.item(i);

                    if (root != null
                            && root.getNodeType() == Node.ELEMENT_NODE) {
                        String nodeName = root.getNodeName();
                        log("nodeName : " + nodeName);
                        if (nodeName != null
                                && nodeName.equalsIgnoreCase("ejbConfig")) {
                            // Fetch the Attributes of the Root Node
                            NamedNodeMap nodeMap = root.getAttributes();
                            // Fetch the Value Node of this node
                            Node debugNode = nodeMap
                                    .getNamedItem("debug");
                            String isDebug = null;

                            if (debugNode != null) {
                                isDebug = debugNode.getNodeValue();
                                try {
                                    debug = Boolean.valueOf(isDebug)
                                            .booleanValue();
                                } catch (Exception ex) {
                                    debug = false;
                                }
                            }

                            log("isDebug : " + isDebug);
                        }
                    }
                }
            }
            return debug;
        }

        /**
         * Builds the path from Config's user directory and file separator. For example, with a
         * user directory of /srv/app and separator '/', the result is
         * /srv/app/packages/WmEJBAdapter/config/config.xml.
         */
        private File getConfigXmlFilePath() {
            char fs = Config.getFileSeparator().charAt(0);
            String root = Config.getUserDir();
            StringBuffer sb = new StringBuffer(root);
            sb.append(fs + "packages");
            sb.append(fs + "WmEJBAdapter");
            sb.append(fs + "config");
            sb.append(fs + "config.xml");

            return new File(sb.toString());
        }

        /**
         * Ends with a separator so that a relative jar name can be appended directly. For example,
         * "client.jar" becomes <userDir>/packages/WmEJBAdapter/code/jars/client.jar.
         */
        private String getClientJarFilePath() {
            char fs = Config.getFileSeparator().charAt(0);
            String root = Config.getUserDir();
            StringBuffer sb = new StringBuffer(root);
            sb.append(fs + "packages");
            sb.append(fs + "WmEJBAdapter");
            sb.append(fs + "code");
            sb.append(fs + "jars");
            sb.append(fs);
            return sb.toString();
        }

        /**
         * Same layout as getConfigXmlFilePath but stops at the directory, keeping the trailing
         * separator so a file name can be appended.
         */
        public String getConfigDirPath() {
            char fs = Config.getFileSeparator().charAt(0);
            String root = Config.getUserDir();
            StringBuffer sb = new StringBuffer(root);
            sb.append(fs + "packages");
            sb.append(fs + "WmEJBAdapter");
            sb.append(fs + "config");
            sb.append(fs);
            return sb.toString();
        }

        /**
         * Used only when isServerEnv is false, which happens only in main.
         */
        private File getTestConfigXmlFilePath() {
            return new File(
                    "D:/P4-New/at/main/EnterpriseJavaBeans/WmEJBAdapter/config/config.xml");
        }

        /**
         * Loads the file from getTestConfigXmlFilePath. It prints nothing unless that file sets
         * debug to true.
         */
        public static void main(String[] args) {
            // test loading of the test configuration file
            new EJB30ConfigUtil(false);
        }

        // Methods to Parse XML
        public Document parseFile(File sourceFile) {
            // Returns null when no builder can be made or the XML is malformed. When the file
            // cannot be read, doc stays unassigned and null is returned as well. In all three
            // cases init leaves the map empty.
            log("Parsing XML file... " + sourceFile.getAbsolutePath());

            DocumentBuilder docBuilder;
            Document doc = null;

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            // This setting takes effect only for a validating parser, so whitespace text nodes
            // still reach the loaders. That is why they check node types and why getElementValue
            // loops over children.
            docBuilderFactory.setIgnoringElementContentWhitespace(true);

            // do not resolve external entities or DTDs
            try {
                // A parser that does not recognize one of these features throws. The exception is
                // only logged, and any setFeature calls after the failing one in this block are
                // skipped.
                docBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature(
                        "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                log("Could not disable external entities: " + e.getMessage());
            }

            try {
                docBuilder = docBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                log("Wrong parser configuration: " + e.getMessage());
                return null;
            }

            try {
                doc = docBuilder.parse(sourceFile);
            } catch (SAXException e) {
                log("Wrong XML file structure: " + e.getMessage());
                return null;
            } catch (IOException e) {
                log("Could not read source file: " + e.getMessage());
            }

            log("XML file parsed");
            return doc;
        }

        /**
         * children are the nodes inside restrictedJNDINames. Each child element's name picks the
         * target list (jboss, weblogic or websphere, in any case), and its jndiName values are
         * appended. For example, <weblogic><jndiName>x</jndiName></weblogic> adds "x" to
         * restrictedWeblogicJNDINames. Elements with other names are dropped.
         */
        public void loadRestrictedJNDINames(NodeList children,
                AppServerConfig appServerConfig) {
            // Load Restricted JNDI Names
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String serverName = child.getNodeName();
                    log("Server Type : " + serverName);

                    // Fetch All the Child Nodes of this Tag
                    NodeList jndiNames = child.getChildNodes();
                    // Fetch all the JNDI Names as a List
                    ArrayList restrictedNames = getList("jndiName", jndiNames);
                    // add this List to List
                    if (serverName.equalsIgnoreCase("jboss")) {
                        appServerConfig.restrictedJBossJNDINames
                                .addAll(restrictedNames);
                    } else if (serverName.equalsIgnoreCase("weblogic")) {
                        appServerConfig.restrictedWeblogicJNDINames
                                .addAll(restrictedNames);
                    } else if (serverName.equalsIgnoreCase("websphere")) {
                        appServerConfig.restrictedWebsphereJNDINames
                                .addAll(restrictedNames);
                    }
                }
            }
        }

        /**
         * Reads the contextSearch and nameSearch child elements, matching their names in any case.
         * A missing text value gives "", which Boolean.valueOf turns into false, as it does any
         * text other than "true".
         */
        public void loadJNDITreeSearchOption(NodeList children,
                AppServerConfig appServerConfig) {
            // Load Options related to JNDI Tree Search

            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String childName = child.getNodeName();
                    String childValue = getElementValue(child);

                    if (childName.equalsIgnoreCase("contextSearch")) {
                        try {
                            appServerConfig.contextSearchOption = Boolean
                                    .valueOf(childValue).booleanValue();
                            log("isJarFilesNamesOption : "
                                    + appServerConfig.contextSearchOption);
                        } catch (Exception ex) {
                            // Restrict it to default value
                            appServerConfig.contextSearchOption = false;
                            log("Error in parsing for contextSearchOption : "
                                    + ex.getMessage());
                        }
                    } else if (childName.equalsIgnoreCase("nameSearch")) {
                        try {
                            appServerConfig.nameSearchOption = Boolean.valueOf(
                                    childValue).booleanValue();
                            log("nameSearchOption : "
                                    + appServerConfig.nameSearchOption);
                        } catch (Exception ex) {
                            // Restrict it to default value
                            appServerConfig.nameSearchOption = false;
                            log("Error in parsing for nameSearchOption : "
                                    + ex.getMessage());
                        }
                    }
                }
            }
        }

        /**
         * Appends the jarFileName values, then rescans every jar listed so far. With two
         * ejbClientJars elements in one appServer, the first element's classes are added twice;
         * contains lookups are unaffected.
         */
        public void loadEJBClientJars(NodeList children,
                AppServerConfig appServerConfig) {
            // Load EJB Client Jar Files

            appServerConfig.ejbClientJars.addAll(getList("jarFileName", children));

            // Now Load the EJB Client Jar Files and collect the names of
            // their Java Classes.
            loadClientJarsClasses(appServerConfig);
        }

        /**
         * Adds jndiContext values only if contextSearchOption was already set true earlier in this
         * appServer element; otherwise the element is ignored.
         */
        public void loadJNDIContextSearchOptions(NodeList jndiContextsNodes,
                AppServerConfig appServerConfig) {
            // Load JNDI Context Search Options

            if (appServerConfig.contextSearchOption) {
                appServerConfig.jndiContexts.addAll(getList("jndiContext", jndiContextsNodes));
            }
        }

        /**
         * Adds jndiName values only if nameSearchOption was already set true earlier in this
         * appServer element.
         */
        public void loadJNDINameSearchOptions(NodeList jndiNamesNodes,
                AppServerConfig appServerConfig) {
            // Load JNDI Name Search Options

            if (appServerConfig.nameSearchOption) {
                appServerConfig.jndiNames.addAll(getList("jndiName", jndiNamesNodes));
            }
        }

        /**
         * Looks only at direct children, matches the element name in any case, and skips empty
         * values. Values are not trimmed, so surrounding spaces stay part of a name. For example,
         * <jndiName>a</jndiName><jndiName/> yields ["a"].
         */
        private ArrayList getList(String nodeName, NodeList nodeList) {
            // Returns an ArrayList of the specified Node Element with the
            // specific name

            ArrayList list = new ArrayList();

            // Now loop through the child nodes and collect the
            // non-empty text values of the ones with the given name
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node child = nodeList.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Now check if we have the requested node
                    if (child.getNodeName().equalsIgnoreCase(nodeName)) {
                        String nodeValue = getElementValue(child);
                        if (nodeValue != null && !(nodeValue.equals(""))) {
                            list.add(nodeValue);
                        }
                    }
                }
            }
            return list;
        }

        /**
         * Resolves each listed jar name to a file and adds the class names found in it. A jar that
         * cannot be opened yields null and contributes nothing.
         */
        private void loadClientJarsClasses(AppServerConfig appServerConfig) {
            // loads the names of the Class files in each Client Jar into
            // the internal list
            for (int i = 0; i < appServerConfig.ejbClientJars.size(); i++) {
                String jarName = (String) appServerConfig.ejbClientJars.get(i);

                // Next check if the jarName is Absolute or not
                // If fileName is absolute then load it as it is
                // Else append to the default path of Jar Files
                ArrayList classes = null;

                if (isFileNameAbsolute(jarName)) {
                    classes = loadJarFile(jarName);

                } else {
                    String path = getClientJarFilePath();
                    classes = loadJarFile(path + jarName);
                }

                if (classes != null && classes.size() > 0) {
                    appServerConfig.ejbClientJarsClasses.addAll(classes);
                }

            }
        }

        /**
         * Decides by existence, not by form. A name that exists as given, resolved against the
         * process working directory when relative, is used as is; any other name is looked up
         * under the jars directory.
         */
        public boolean isFileNameAbsolute(String fileName) {
            File file = new File(fileName);

            return file.exists();
        }

        /**
         * try-with-resources closes the jar on every path. Any exception, such as a missing file
         * or a bad archive, is logged and gives null. Entries are converted by replacing '/' with
         * '.' and then stripping the suffix, so "com/x/Foo$Bar.class" becomes "com.x.Foo$Bar".
         */
        private ArrayList loadJarFile(String jarFileName) {
            try (JarFile jarfile = new JarFile(jarFileName)) {
                Enumeration entries = jarfile.entries();

                ArrayList classes = new ArrayList();
                while (entries.hasMoreElements()) {
                    JarEntry loadedentry = (JarEntry) entries.nextElement();
                    if (isClassFile(loadedentry.getName())) {
                        String className = loadedentry.getName();
                        className = replaceChar(className, '/', '.');
                        className = parseClassName(className);
                        classes.add(className);
                    }
                }
                return classes;
            } catch (Exception e) {
                log(e);
                return null;
            }
        }

        /**
         * Returns a string with the same set characters as this string but with
         * every occurrence of <code>oldChar</code> replaced by{@code newChar}.
         * 
         * @param inputStr
         *            the input <CODE>String</CODE>
         * @param oldChar
         *            the char to replace
         * @param newChar
         *            the char to replace the old char with
         * @return a new <code>String</code> object
         */
        private String replaceChar(String inputStr, char oldChar, char newChar) {
            // When the two chars are equal, or oldChar never occurs, the input string itself is
            // returned.
            if (oldChar != newChar) {
                int len = inputStr.length();
                int i = -1;
                char[] val = inputStr.toCharArray();
                int off = 0;
                // Finds the first occurrence of oldChar. If i reaches len there is none and no
                // copy is made.
                while (++i < len) {
                    if (val[off + i] == oldChar) {
                        break;
                    }
                }
                // Copies the prefix unchanged, then replaces from the first match onward. For
                // example, "a/b/C.class" with '/' to '.' gives "a.b.C.class".
                if (i < len) {
                    char buf[] = new char[len];
                    for (int j = 0; j < i; j++) {
                        buf[j] = val[off + j];
                    }
                    while (i < len) {
                        char c = val[off + i];
                        buf[i] = (c == oldChar) ? newChar : c;
                        i++;
                    }
                    return new String(buf, 0, len);
                }
            }
            return inputStr;
        }

        /**
         * The match is case-sensitive, so entries ending in ".CLASS" are not collected.
         */
        private boolean isClassFile(String jarentryname) {
            return jarentryname.endsWith(".class");
        }

        /**
         * Callers pass only names that isClassFile accepted, so index is never -1. lastIndexOf
         * strips only the final suffix.
         */
        private String parseClassName(String jarentryname) {
            int index = jarentryname.lastIndexOf(".class");
            return jarentryname.substring(0, index);
        }

        /**
         * Returns the value of the first direct text child, skipping comments or whitespace-free
         * gaps before it. An element with no children, or with only CDATA, yields "". For
         * "a<!--c-->b" the result is "a".
         */
        public final String getElementValue(Node elem) {
            if (elem != null && elem.hasChildNodes()) {
                // loop must be used: in XML file, there could be '\n' before
                // text...
                for (Node kid = elem.getFirstChild(); kid != null; kid = kid
                        .getNextSibling()) {
                    if (kid.getNodeType() == Node.TEXT_NODE)
                        return kid.getNodeValue();
                }
            }
            return "";
        }

        /**
         * The key is matched exactly and case-sensitively, so a provider URL spelled differently
         * from the config falls back to the "*" entry. The result is null when neither exists, and
         * every caller handles that case.
         */
        private synchronized AppServerConfig getServerConfig(String key) {
            AppServerConfig serverConfig = null;

            if (configMap != null && configMap.containsKey(key)) {
                serverConfig = (AppServerConfig) configMap.get(key);
            }

            if (serverConfig == null) {
                // get the default value
                serverConfig = (AppServerConfig) configMap.get(defaultKey);
            }

            return serverConfig;
        }

        // Public methods for other Utility classes/

        public ArrayList getJNDINames(String providerURL) {
            // Returns the entry's own list, which later changes or cleanup affect. When there is
            // no entry, a new empty list is returned.
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null)
                return serverConfig.jndiNames;

            return new ArrayList();
        }

        public ArrayList getJNDIContexts(String providerURL) {
            // Same lookup and fallback as getJNDINames, for the jndiContexts list.
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null)
                return serverConfig.jndiContexts;

            return new ArrayList();
        }

        /**
         * Uses an exact, case-sensitive contains on the list chosen by serverType. With no entry,
         * or with an unknown serverType, the result is false.
         */
        public boolean isJNDINameRestricted(int serverType, String jndiName,
                String providerURL) {
            boolean flag = false;
            // check whether the specified JNDI name is restricted or not
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null) {
                if (serverType == WEBLOGIC)
                    flag = serverConfig.restrictedWeblogicJNDINames
                            .contains(jndiName);
                else if (serverType == WEBSPHERE)
                    flag = serverConfig.restrictedWebsphereJNDINames
                            .contains(jndiName);
                else if (serverType == JBOSS)
                    flag = serverConfig.restrictedJBossJNDINames
                            .contains(jndiName);

                log(" ******* JndiName : " + jndiName + ", Restricted : "
                        + flag + ", Hash Code :  " + hashCode());
            }
            return flag;
        }

        public ArrayList getClientJars(String providerURL) {
            // Returns the jar names as written in the config, not the resolved paths that
            // loadClientJarsClasses opened.
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null)
                return serverConfig.ejbClientJars;

            return new ArrayList();
        }

        public boolean isValidWeblogicJNDIName(String jndiName,
                String providerURL) {
            // A null name counts as valid. Otherwise the result is the inverse of
            // isJNDINameRestricted, so a missing entry also means valid.
            boolean flag = true;
            if (jndiName != null)
                flag = !isJNDINameRestricted(WEBLOGIC, jndiName, providerURL);

            return flag;
        }

        public boolean isValidJBossJNDIName(String jndiName, String providerURL) {
            // Same rule as isValidWeblogicJNDIName, checked against the JBOSS list.
            boolean flag = true;
            if (jndiName != null)
                flag = !isJNDINameRestricted(JBOSS, jndiName, providerURL);

            return flag;
        }

        public boolean isValidWebsphereJNDIName(String jndiName,
                String providerURL) {
            // Same rule as isValidWeblogicJNDIName, checked against the WEBSPHERE list.
            boolean flag = true;
            if (jndiName != null)
                flag = !isJNDINameRestricted(WEBSPHERE, jndiName, providerURL);

            return flag;
        }

        public boolean isInterfaceNameAllowed(String intfName,
                String providerURL) {
            // intfName must equal a dotted class name taken from a configured jar, for example
            // "com.x.Foo". Unlike the JNDI checks, a missing entry gives false here, so nothing is
            // allowed.
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null)
                return serverConfig.ejbClientJarsClasses.contains(intfName);

            return false;
        }

        public boolean jndiNameSearchAllowed(String providerURL) {
            // Returns false when no entry or "*" fallback exists.
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null)
                return serverConfig.nameSearchOption;

            return false;
        }

        public boolean jndiContextSearchAllowed(String providerURL) {
            // Returns false when no entry or "*" fallback exists.
            AppServerConfig serverConfig = getServerConfig(providerURL);
            if (serverConfig != null)
                return serverConfig.contextSearchOption;

            return false;
        }

        public void log(String str) {
            // Writes to standard output only while debugFlag is true.
            if (debugFlag)
                System.out.println(str);
        }

        public void log(Throwable th) {
            // Prints the stack trace only while debugFlag is true; otherwise the exception is
            // dropped.
            if (debugFlag)
                th.printStackTrace();

        }

    }
