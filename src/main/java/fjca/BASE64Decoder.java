// Replaces sun.misc.BASE64Decoder, which newer JDKs (9 and later) no longer ship.
// Only the member FJCAApps calls; the work is done by java.util.Base64.
package fjca;

import java.util.Base64;

public class BASE64Decoder {

	// Base64 that may hold line breaks
	public byte[] decodeBuffer(String strData) {
		return Base64.getMimeDecoder().decode(strData);
	}
}
