/*
 * Exercises PlatformBridge in roles chosen by its constructors: an AES-CMAC PRF, a PRF split by
 * input size, an AES-SIV parameters builder, a registry copy, an enum converter with a keyset
 * handle, and SharedPreferences openers. Robolectric supplies the context that the preferences
 * test needs.
 */
package app.engine.bridge

import android.content.Context
import android.preference.PreferenceManager
import daead.AesSivVariant
import java.security.InvalidAlgorithmParameterException
import keyset.Keyset
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prf.Prf
import util.Support

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    /**
     * Turns each pair of hex digits into one byte, and toByte wraps values above 127, so "ff"
     * becomes -1.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private val key = hex("2b7e151628aed2a6abf7158809cf4f3c")
    /**
     * JUnit makes a new instance per test method, so each test gets its own CMAC object.
     */
    private val cmac = PlatformBridge(key, BouncyCastleProvider())

    @Test
    fun aesCmacGivesTheRfc4493VectorsCutToLength() {
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), cmac.compute(ByteArray(0), 16))
        // Asking for 8 bytes yields only the leading half of the 16-byte tag.
        assertArrayEquals(hex("070a16b46b4d4144"), cmac.compute(hex("6bc1bee22e409f96e93d7e117393172a"), 8))
        // The tag has only 16 bytes, so 17 is refused.
        assertThrows(InvalidAlgorithmParameterException::class.java) { cmac.compute(ByteArray(0), 17) }
    }

    @Test
    fun aesCmacIsRefusedInFipsOnlyMode() {
        Support.fipsOnly = true
        // The finally restores the flag even if the assertion fails, so later tests in this JVM
        // run outside FIPS-only mode.
        try {
            assertThrows(NullPointerException::class.java) { PlatformBridge(key, BouncyCastleProvider()) }
        } finally {
            Support.fipsOnly = false
        }
    }

    @Test
    fun sizeSplitPrfSendsUpTo64BytesToTheSmallInputSide() {
        val small = object : Prf {
            override fun compute(input: ByteArray, outputLength: Int) = ByteArray(outputLength) { 7 }
        }
        val split = PlatformBridge(small, cmac, 18, false)
        // A 64-byte input still goes to the small-input PRF.
        assertArrayEquals(ByteArray(4) { 7 }, split.compute(ByteArray(64), 4))
        // At 65 bytes the CMAC takes over and gives its own output.
        assertArrayEquals(cmac.compute(ByteArray(65), 4), split.compute(ByteArray(65), 4))
    }

    @Test
    fun aesSivBuilderNeedsAValidSizeAndAVariant() {
        // Each accepted key size keeps both the size and the variant through build.
        for (size in listOf(32, 48, 64)) {
            val builder = PlatformBridge(0, false)
            builder.setKeySizeBytes(size)
            builder.secondary = AesSivVariant.TINK
            val parameters = builder.build()!!
            assertEquals(size, parameters.keySizeBytes)
            assertEquals(AesSivVariant.TINK, parameters.variant)
        }
        // 16 bytes is refused as soon as it is set, before build is ever called.
        assertThrows(InvalidAlgorithmParameterException::class.java) { PlatformBridge(0, false).setKeySizeBytes(16) }
        // A missing variant makes build return null instead of throwing.
        assertNull(PlatformBridge(0, false).apply { setKeySizeBytes(32) }.build())
        assertNull(PlatformBridge(0, false).apply { secondary = AesSivVariant.NO_PREFIX }.build())
    }

    @Test
    fun registryCopyKeepsTheFirstConstructorOfAnIndex() {
        val registry = PrimitiveRegistry(HashMap(), HashMap())
        val copy = PlatformBridge(registry)
        val first = PrimitiveConstructor(String::class.java, Prf::class.java)
        copy.registerPrimitiveConstructor(first)
        copy.registerPrimitiveConstructor(first)
        // A new constructor with the same index is ignored too, because the first one for an index
        // wins.
        copy.registerPrimitiveConstructor(PrimitiveConstructor(String::class.java, Prf::class.java))
        copy.registerPrimitiveConstructor(null)
        val constructors = copy.primary as Map<*, *>
        assertEquals(1, constructors.size)
        assertSame(first, constructors[PrimitiveConstructorIndex(String::class.java, Prf::class.java)])
        // The source registry stays empty, so the copy writes to its own map.
        assertEquals(0, registry.primitiveConstructorMap.size)
    }

    @Test
    fun enumConverterMapsBothWaysAndKeysetsKeepTheirEntries() {
        // The lookup maps are filled by hand: primary goes from enum to name, and secondary from
        // name to enum.
        val converter = PlatformBridge(5)
        @Suppress("UNCHECKED_CAST")
        (converter.primary as HashMap<Any?, Any?>)[AesSivVariant.TINK] = "TINK"
        @Suppress("UNCHECKED_CAST")
        (converter.secondary as HashMap<Any?, Any?>)["TINK"] = AesSivVariant.TINK
        assertEquals("TINK", converter.fromProtoEnum(AesSivVariant.TINK))
        assertEquals(AesSivVariant.TINK, converter.toProtoEnum("TINK"))
        // Anything not in the maps gives null in either direction.
        assertNull(converter.fromProtoEnum(AesSivVariant.CRUNCHY))
        assertNull(converter.toProtoEnum("RAW"))

        val keyset = Keyset(listOf("k1", "k2"))
        val handle = PlatformBridge.fromKeyset(keyset)
        // The handle keeps the keyset itself and exposes its entries, in order, through
        // KeyEntries.
        assertSame(keyset, handle.secondary)
        assertEquals(listOf("k1", "k2"), (handle.primary as KeyEntries).entries)
    }

    @Test
    fun preferencesRolesOpenTheirFiles() {
        val context: Context = RuntimeEnvironment.getApplication()
        assertThrows(NullPointerException::class.java) { PlatformBridge(context, null, null) }
        val named = PlatformBridge(context, "keyset", "keys").primary as android.content.SharedPreferences.Editor
        // Committing and reading back from the named file shows which file the editor opened.
        named.putString("keyset", "named").commit()
        assertEquals("named", context.getSharedPreferences("keys", 0).getString("keyset", null))
        val default = PlatformBridge(context, "keyset", null).primary as android.content.SharedPreferences.Editor
        default.putString("keyset", "default").commit()
        @Suppress("DEPRECATION")
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context).getString("keyset", null))

        val storage = PlatformBridge(context, "alias")
        // assertSame holds because getSharedPreferences returns one cached instance per file name.
        assertSame(context.getSharedPreferences("FlutterSecureStorageConfiguration:alias", 0), storage.primary)
        assertSame(context.getSharedPreferences("FlutterSecureStorageConfiguration", 0), storage.secondary)
    }
}
