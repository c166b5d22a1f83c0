package com.lannenex.mati_kyc_sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressUtil {

    /**
     * Compress the image at the specified path, scale the image,
     * and compress quality; and return the path after compression
     *
     * @param pContext    app context
     * @param pImagePath  path of image to be compressed
     * @param pMaxSide    maximum dimension among heigh and width of scaled image
     * @param pQuality    quality of the compressed image, specified as a range from 0 to 100
     * @param pPictureName file name to save compressed image
     * @return the path of the compressed image, or pImagePath when it could not be written
     */
    public static String compressImage(Context pContext, String pImagePath, int pMaxSide, int pQuality, String pPictureName) {
        //Decode the picture / 解码图片
        Bitmap bitmap = BitmapFactory.decodeFile(pImagePath);

        // decodeFile returns null for a path it cannot decode, so pImagePath must point to a
        // readable image or these calls throw.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        //try to scale the image to pMaxSide
        float maxSize = Math.max(bitmapWidth, bitmapHeight);

        // The mati_global_id_sdk folder is created when missing. The output is always JPEG,
        // whatever pPictureName says.
        String outPutPath = pContext.getFilesDir() + File.separator + "mati_global_id_sdk" + File.separator + pPictureName;

        //Create the output file / 创建输出文件
        File outPutFile = new File(outPutPath);
        try {
            outPutFile.getParentFile().mkdirs();
            outPutFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Scale and compress pictures / 缩放并压缩图片
        try (FileOutputStream out = new FileOutputStream(outPutFile)) {

            // Float division, e.g. pMaxSide 1280 on 4000x3000 gives 0.32 and 1280x960. A scale of
            // 1 or more means no upscaling.
            float scale = pMaxSide / maxSize;
            if (scale < 1) {
                //Scaled picture / 缩放图片
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth * scale), (int) (bitmapHeight * scale), false);
                //Compress quality / 压缩质量
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, pQuality, out);
                // Only the scaled copy is freed here. The original is freed in finally on every
                // path.
                scaledBitmap.recycle();
            } else {
                //Compress quality / 压缩质量
                bitmap.compress(Bitmap.CompressFormat.JPEG, pQuality, out);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The output could not be written: the original image is used as it is.
            return pImagePath;
        } catch (IOException e) {
            e.printStackTrace();
            return pImagePath;
        } finally {
            bitmap.recycle();
        }

        return outPutPath;
    }

}
