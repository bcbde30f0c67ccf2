package gm.scan.sub;

import gm.annotation.Cmd;
import gm.annotation.Csi;
import gm.annotation.Module;
import gm.annotation.Param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Found by the launcher's recursive scan of gm.scan; answers the customer-service port too.
 */
@Module(name = "cs")
@Csi
public class CsModule {
    /**
     * The comment text goes with the command's metadata.
     */
    @Cmd(comment = "echo")
    public Object echo(@Param(name = "text") String text, @Param(name = "n") int n) {
        // LinkedHashMap keeps the reply's keys in insertion order: text, then n.
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("text", text);
        ret.put("n", n);
        return ret;
    }
}
