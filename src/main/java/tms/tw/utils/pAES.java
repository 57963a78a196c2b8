/*
 * Wraps javax.crypto AES with Base64 on the ciphertext side, and makes random numeric strings with
 * a fixed digit count. encryptAndBase64Encode and decryptBase64EncodeData undo each other when
 * given the same key, IV and transformation name, such as Cfg.aes_transformation. getRandomNum
 * picks between a stream path and a loop path by SDK level, and both paths write the shared static
 * bounds minLong and maxLong.
 */
package tms.tw.utils;

import android.os.Build;
import android.util.Base64;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class pAES {
    private static Long minLong;
    private static Long maxLong;

    /**
     * Returns the Base64 text as bytes. With Base64.DEFAULT that text carries line breaks, which
     * the Base64.decode in the decrypt method accepts. Key length is checked by cipher.init, not
     * here.
     */
    public static byte[] encryptAndBase64Encode(byte[] data,byte[] keyData, byte[] iv, String tf) throws Exception{
        if(data == null || data.length == 0 || keyData == null || keyData.length == 0 || iv == null || iv.length == 0 || tf == null || tf.length() == 0)
            throw new InvalidParameterException();

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance(tf);
        cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec,ivParameterSpec);
        byte[] encrypted_data = cipher.doFinal(data);
        return Base64.encode(encrypted_data,Base64.DEFAULT);
    }

    /**
     * Unlike encryption, this rejects keys and IVs shorter than 16 bytes before touching the
     * cipher.
     */
    public static byte[] decryptBase64EncodeData(byte[] data,byte[] keyData, byte[] iv, String tf) throws Exception{
        if(data == null || data.length == 0 || keyData == null || keyData.length < 16 || iv == null || iv.length < 16 || tf == null || tf.length() == 0)
            throw new InvalidParameterException();

        data = Base64.decode(data,Base64.DEFAULT);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance(tf);
        cipher.init(Cipher.DECRYPT_MODE,secretKeySpec,ivParameterSpec);
        return cipher.doFinal(data);
    }

    public static String getRandomNum(int length){
        Random random = new SecureRandom();
        // Random.longs and the stream collectors need API level N. Older devices take the loop
        // path, which computes the same bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // For length 4, minLong is 10^3 = 1000 and maxLong is 10^4 − 1 = 9999. longs draws
            // four values from 1000 up to but not including 9999, and the first is returned, so
            // 9999 itself never comes out on this path.
            minLong = new Long(String.format("%.0f",(Math.pow(10,length-1))));
            maxLong = new Long(String.format("%.0f",(new BigDecimal(Math.pow(10,length)).subtract(new BigDecimal(1)).doubleValue())));
            List<Long> result = random.longs(length, minLong.longValue(), maxLong.longValue()).distinct().boxed().collect(Collectors.toList());
            return String.valueOf(result.get(0));
        }else{
            minLong = new Long(String.format("%.0f",(Math.pow(10,length-1))));
            maxLong = new Long(String.format("%.0f",(new BigDecimal(Math.pow(10,length)).subtract(new BigDecimal(1)).doubleValue())));
            return getRandomNoRepeat(length, Double.valueOf(String.valueOf(minLong)).doubleValue(), Double.valueOf(String.valueOf(maxLong)).doubleValue());
        }
    }

    /**
     * Each draw lies in [min, max + 1) and is floored on return, so min 1000 and max 9999 give
     * 1000 to 9999 inclusive. Exact duplicates are dropped, but only the first draw is used.
     */
    public static String getRandomNoRepeat(int num,double min,double max){
        List<Double> list = new ArrayList<Double>();
        for(int i=0;i<num;i++){
            Double d = new Double(Math.random() * ((max - min) + 1) + min);
            boolean flag = false;
            for(int j=0;j<list.size();j++){
                if(list.get(j).doubleValue()==d.doubleValue()){
                    flag = true;
                }
            }
            if(flag==false){
                list.add(d);
            }
        }
        Object[] arr = new Double[list.size()];
        for(int i=0;i<list.size();i++){
            arr[i] = list.get(i);
        }
        list.clear();
        return String.format("%.0f",Math.floor((Double)arr[0]));
    }
}
