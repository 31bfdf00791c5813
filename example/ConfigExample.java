/*
 * Prints what the shared EJB30ConfigUtil answers for one provider URL given on the command line:
 * both search switches, the configured name, context and client-jar lists, whether one JNDI name
 * passes each of the three server-type checks, and whether one interface name is allowed.
 */
import com.wm.adapter.wmejb.util.ext.EJB30ConfigUtil;

/**
 * Asks EJB30ConfigUtil what the adapter asks of it, for one provider URL.
 * Run from the repository root after the build:
 * java -cp target/classes example/ConfigExample.java PROVIDER_URL JNDI_NAME INTERFACE_NAME
 */
public class ConfigExample {

    public static void main(String[] args) {
        // Exactly three arguments are needed; any other count prints the usage line and exits with
        // status 2 before any configuration is touched.
        if (args.length != 3) {
            System.err.println("usage: ConfigExample PROVIDER_URL JNDI_NAME INTERFACE_NAME");
            System.exit(2);
        }
        String providerURL = args[0];
        String jndiName = args[1];
        String interfaceName = args[2];
        // Every query below passes the same provider URL, so all printed lines describe the
        // settings that apply to that one URL.
        EJB30ConfigUtil util = EJB30ConfigUtil.getConfigUtil();

        System.out.println("name search allowed:    " + util.jndiNameSearchAllowed(providerURL));
        System.out.println("context search allowed: " + util.jndiContextSearchAllowed(providerURL));
        System.out.println("JNDI names:             " + util.getJNDINames(providerURL));
        System.out.println("JNDI contexts:          " + util.getJNDIContexts(providerURL));
        System.out.println("client jars:            " + util.getClientJars(providerURL));
        // Each server type keeps its own restricted list, so a name refused by one of these three
        // checks can still pass the other two.
        System.out.println(jndiName + " valid on WebLogic:  " + util.isValidWeblogicJNDIName(jndiName, providerURL));
        System.out.println(jndiName + " valid on WebSphere: " + util.isValidWebsphereJNDIName(jndiName, providerURL));
        System.out.println(jndiName + " valid on JBoss:     " + util.isValidJBossJNDIName(jndiName, providerURL));
        System.out.println(interfaceName + " allowed: " + util.isInterfaceNameAllowed(interfaceName, providerURL));
    }
}
