// Plays the installer's part for the custom-code actions: the installer itself ships only as a
// product, so this stand-in creates an action and runs its install or uninstall over the stand-in
// API in com.zerog.ia.api.pub.
package iahost;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.I18NAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerAccess;
import com.zerog.ia.api.pub.InstallerControl;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.ResourceAccess;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.api.pub.VariableAccess;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one custom-code action as the installer and uninstaller do:
 * <pre>
 * RunCustomCode install   ACTION-CLASS LOG-FILE [NAME=VALUE ...]
 * RunCustomCode uninstall ACTION-CLASS LOG-FILE
 * </pre>
 * After an install every installer variable is printed as NAME=VALUE, sorted by name.
 */
public class RunCustomCode
        implements ResourceAccess, VariableAccess, I18NAccess, InstallerAccess, InstallerControl {

    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

    private final Map<String, Object> variables = new TreeMap<>();
    private DataOutput logOutput;

    /**
     * Creates the action named in args and runs its install or uninstall.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !(args[0].equals("install") || args[0].equals("uninstall"))) {
            System.err.println("Usage: RunCustomCode install ACTION-CLASS LOG-FILE [NAME=VALUE ...]");
            System.err.println("       RunCustomCode uninstall ACTION-CLASS LOG-FILE");
            System.exit(2);
        }
        CustomCodeAction action =
                (CustomCodeAction) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        RunCustomCode host = new RunCustomCode();
        try {
            if (args[0].equals("install")) {
                for (int i = 3; i < args.length; i++) {
                    String[] nameValue = args[i].split("=", 2);
                    host.variables.put(nameValue[0], nameValue[1]);
                }
                System.out.println(action.getInstallStatusMessage());
                try (DataOutputStream log = new DataOutputStream(new FileOutputStream(args[2]))) {
                    host.logOutput = log;
                    action.install(new InstallerProxy(host, host, host, host, host));
                }
                for (Map.Entry<String, Object> variable : host.variables.entrySet()) {
                    System.out.println(variable.getKey() + "=" + variable.getValue());
                }
            } else {
                System.out.println(action.getUninstallStatusMessage());
                try (DataInputStream log = new DataInputStream(new FileInputStream(args[2]))) {
                    action.uninstall(new UninstallerProxy(log));
                }
            }
        } catch (InstallException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns the variable's value, or null when it is unset. The name may stand between $ signs.
     */
    public Object getVariable(String key) {
        Matcher dollars = VARIABLE.matcher(key);
        return variables.get(dollars.matches() ? dollars.group(1) : key);
    }

    /**
     * Sets the variable and returns its value before.
     */
    public Object setVariable(String key, Object value) {
        return variables.put(key, value);
    }

    /**
     * Replaces each $NAME$ in ruleText by its value, or by the empty string when it is unset.
     */
    public String substitute(String ruleText) {
        if (ruleText == null) {
            return null;
        }
        Matcher dollars = VARIABLE.matcher(ruleText);
        StringBuilder substituted = new StringBuilder();
        while (dollars.find()) {
            Object value = variables.get(dollars.group(1));
            dollars.appendReplacement(substituted,
                    Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return dollars.appendTail(substituted).toString();
    }

    /**
     * Returns the log that is written to LOG-FILE.
     */
    public DataOutput getLogOutput() {
        return logOutput;
    }
}
