// Stand-in: empty shadows that take the place of Robolectric's fake tag I/O, so Android's own technology code
// talks to the stand-in tag.
package stubs

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implements

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class ShadowTagTechnology

@Implements(IsoDep::class)
class ShadowIsoDepTag
