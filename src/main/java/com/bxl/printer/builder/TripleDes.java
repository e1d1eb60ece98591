/*
 * Decrypts byte arrays with Triple DES in ECB mode without cipher padding, using a key decoded
 * from the hex constant. decrypt resolves the cipher, builds the key spec and key, and initialises
 * the cipher, in that order. It then zero-fills the input up to a whole 8-byte block and runs
 * doFinal; a failure at any step is logged and yields null.
 */
package com.bxl.printer.builder;

import com.bixolon.commonlib.log.LogService;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class TripleDes {

    private final static String TAG = TripleDes.class.getSimpleName();

    private final static String KEY = "YOUR_TRIPLE_DES_KEY_HEX";

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "1F" gives 0x1F; an
     * odd-length string yields an empty array.
     */
    private static byte[] hexToBytes( String str)
    {
        if ( str.length() % 2 != 0 )
        {
            return new byte[0];
        }
        byte[] bytes = new byte[ str.length() / 2 ];

        for ( int i = 0; i < str.length() / 2; i++ )
        {
            bytes[ i ] = ( byte )( ( Character.digit( str.charAt( i * 2 ), 16 ) << 4 )
                    + Character.digit( str.charAt( i * 2 + 1 ), 16 ) );
        }
        return bytes;
    }

    private static byte[] padding( byte[] input )
    {
        // Example: 13 bytes give pad 3 and a 16-byte buffer whose tail is zero, since
        // ByteBuffer.allocate zero-fills. A length that is already a multiple of 8 gives pad 8 and
        // is returned unchanged.
        int pad = 8 - ( input.length % 8 );

        if ( pad != 8 )
        {
            ByteBuffer byteBuffer = ByteBuffer.allocate( input.length + pad );

            byteBuffer.put( input );

            return byteBuffer.array();
        }
        return input;
    }

    public static byte[] decrypt( byte[] input )
    {
        Cipher decipher;

        try
        {
            decipher = Cipher.getInstance( "DESEDE/ECB/NoPadding" );
        }
        catch( NoSuchAlgorithmException | NoSuchPaddingException e )
        {
            LogService.LogE( 2, TAG, e.toString() );
            return null;
        }
        byte[] decodedKey = hexToBytes( KEY );
        SecretKey key;
        DESedeKeySpec desKeySpec;

        try
        {
            // DESedeKeySpec needs at least 24 key bytes; a shorter decoded key throws
            // InvalidKeyException, and decrypt returns null.
            desKeySpec = new DESedeKeySpec( decodedKey );
        }
        catch ( InvalidKeyException e )
        {
            LogService.LogE( 2, TAG, e.toString() );
            return null;
        }

        try
        {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance( "DESede" );
            key = secretKeyFactory.generateSecret( desKeySpec );
        }
        catch ( InvalidKeySpecException | NoSuchAlgorithmException e )
        {
            LogService.LogE( 2, TAG, e.toString() );
            return null;
        }

        try
        {
            decipher.init( Cipher.DECRYPT_MODE, key );
        }
        catch ( InvalidKeyException e )
        {
            LogService.LogE( 2, TAG, e.toString() );
            return null;
        }
        // Needed because with NoPadding, doFinal rejects input that is not a multiple of 8 bytes
        // with IllegalBlockSizeException.
        input = padding( input );

        byte[] decrypted;
        try {
            decrypted = decipher.doFinal( input );
        }
        catch (IllegalBlockSizeException e)
        {
            LogService.LogE( 2, TAG, e.toString() );
            return null;
        }
        catch (BadPaddingException e)
        {
            LogService.LogE( 2, TAG, e.toString() );
            return null;
        }
        return decrypted;
    }
}
