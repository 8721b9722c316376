// Replaces sun.misc.BASE64Encoder, which newer JDKs (9 and later) no longer ship.
// Only the member FJCAApps calls; the work is done by java.util.Base64.
package fjca;

import java.util.Base64;

public class BASE64Encoder {

	// Base64 in lines of 76 characters, each ended by a line break
	public String encodeBuffer(byte[] byData) {
		if (byData.length == 0)
			return "";
		return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(byData) + "\n";
	}
}
