/*
 * Runs image requests and turns their results into what callers need: upload sends a local file
 * synchronously and returns the server id, download writes a stored image into a directory and
 * returns its file URI, and delete passes a removal request to Transport.send.
 */
package bravevex.lonicera.request.image;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import bravevex.android.sdk.http.BravevexResponse;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.utils.Base64Utils;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.IdGenerator;

/**
 * 图片网络请求工具
 */
public class ImageRequestUtils {

    /**
     * 上传图片
     *
     * @return 返回服务器上的id
     * @throws Exception 其它错误异常
     */
    public static String upload(Context ctx, String imagePath) throws Exception {
        AddImageRequest request = new AddImageRequest(ctx);
        try {
            request.setImagePath(imagePath);
        } catch (Exception err) {
            throw err;
        }
        BravevexResponse<String> response = Transport.sendSync(request);
        // A non-OK result code becomes an exception carrying the code; an OK reply whose body was
        // not a JSON object still returns null here.
        if (response.resultCode != ResultCode.RC_OK) {
            throw new Exception("upload image error resultCode:" + response.resultCode);
        }
        return response.data;
    }

    /**
     * 下载服务器上保存的图片
     *
     * @param ctx    上下文对象
     * @param id     图片ID
     * @param outDir 图片存放目录
     * @return 返回图片本地存放路径
     * @throws Exception 其它错误异常
     */
    public static String download(Context ctx, String id, File outDir) throws Exception {
        FindImageRequest request = new FindImageRequest(ctx);
        request.setId(id);
        BravevexResponse<Image> response = Transport.sendSync(request);
        if (response.resultCode != ResultCode.RC_OK) {
            throw new Exception("download image error resultCode:" + response.resultCode);
        }
        // Checked separately because an OK reply without a document key parses to null data.
        if (response.data == null) {
            throw new Exception("download image error: no image data, id:" + id);
        }

        byte[] data = Base64Utils.decode(response.data.data);
        String format = response.data.format;
        // The name is a freshly generated id plus the format sent by the server, e.g. id abc and
        // format png give abc.png.
        String fileName = IdGenerator.generate() + "." + format;
        // If the format holds a path separator, getName keeps only the last segment and the names
        // differ, e.g. format x/../y gives name y; such a name is rejected so the file is always
        // written directly inside outDir.
        if (!fileName.equals(new File(fileName).getName())) {
            throw new Exception("download image error format:" + format);
        }
        File out = new File(outDir, fileName);
        FileIoUtils.writeBytes(out, data);
        // The result is a file-scheme URI string for the written file, not a bare path.
        return Uri.fromFile(out).toString();
    }

    /**
     * 根据图片ID删除服务器上保存的图片
     *
     * @param ctx 上下文对象
     * @param id  图片ID
     */
    public static void delete(Context ctx, String id) {
        DeleteImageRequest r = new DeleteImageRequest(ctx);
        r.setId(id);
        // The outcome is not checked, so a failed delete is not reported to the caller.
        Transport.send(r);
    }
}
