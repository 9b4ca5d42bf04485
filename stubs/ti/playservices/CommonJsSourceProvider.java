// Stand-in for the ti.playservices Titanium module's CommonJS source (another module's code, not in this repository).
package ti.playservices;

import org.appcelerator.kroll.KrollSourceCodeProvider;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    @Override
    public String getSourceCode() {
        return "module.exports = {};";
    }
}
