/*
 * Renders 192×192 ARGB notification icons, either from an uploaded image carried as a base64 data
 * URL or from a preset drawn as a gradient background with a white glyph. loadIcon builds a cache
 * key and returns a live cached bitmap when one exists. Otherwise it decodes or draws the icon and
 * stores any non-null result in a shared LRU cache of 12 entries. Uploaded images are decoded with
 * power-of-two subsampling and then handed to toIconBitmap, which crops the centre square and, for
 * circles, masks it to a disc. Preset glyphs are drawn in a 24-unit coordinate space scaled onto
 * the canvas.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.LruCache;

import land.deepseek.app.beta.R;

/**
 * 通知图标渲染：预设为渐变底加白色矢量图形，上传图片为解码后居中裁剪的 Bitmap。
 * 预设颜色无法解析时使用默认色 #4D6BFE。
 */
public abstract class NotifyIcons {

    /** 按形状与内容签名缓存渲染结果；颜色、预设或上传内容变化即对应新的键。 */
    public static final LruCache cache = new LruCache<String, Bitmap>(12);

    /**
     * Output is always 192×192: the cropped square is scaled up or down to fit. The caller keeps
     * src, and loadIcon recycles it after this returns.
     */
    public static Bitmap toIconBitmap(Bitmap src, boolean circle) {
        // 中心裁正方形，避免通知图标被拉伸变形。
        int w = src.getWidth();
        int h = src.getHeight();
        int s = Math.min(w, h);
        // Example: a 300×200 source gives s=200, sx=50, sy=0, so the crop covers x 50..250 and the
        // full height.
        int sx = (w - s) / 2;
        int sy = (h - s) / 2;

        Bitmap out = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect from = new Rect(sx, sy, sx + s, sy + s);
        RectF to = new RectF(0, 0, 192, 192);

        // The disc is drawn first as an opaque mask. SRC_IN then keeps bitmap pixels only inside
        // it, leaving the corners transparent. The xfermode must be set after the circle, because
        // the same paint draws both.
        if (circle) {
            canvas.drawCircle(96, 96, 96, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(src, from, to, paint);
        return out;
    }

    /** 渲染通知图标；上传图片的边长超过 2048 时不解码。 */
    public static Bitmap loadIcon(Context ctx, IconOption option, boolean circle) {
        // A null context or option returns null without touching the cache.
        if (ctx == null || option == null) return null;
        String color = option.color;
        String preset = option.preset;
        String kind = option.kind;
        String data = option.dataUrl;

        // The prefix c: or s: separates shapes. Image keys use the length and hashCode of the data
        // URL instead of the whole string. Preset keys embed the preset and colour, for example
        // c:pre:whale:#4D6BFE. data must be non-null for the image kind, because its length is
        // read here.
        String key = (circle ? "c:" : "s:") + ("image".equals(kind)
                ? "img:" + data.length() + ":" + data.hashCode()
                : "pre:" + preset + ":" + color);
        Bitmap cached = (Bitmap) cache.get(key);
        // A recycled cached bitmap is ignored and re-rendered, and the new bitmap replaces it
        // under the same key.
        if (cached != null && !cached.isRecycled()) return cached;

        Bitmap result = null;

        if ("image".equals(kind)) {
            if (!data.isEmpty()) {
                // Everything after the first comma is taken as the base64 payload. A missing
                // comma, an empty payload or invalid base64 leaves result null.
                int comma = data.indexOf(',');
                if (comma >= 0 && comma + 1 < data.length()) {
                    byte[] raw;
                    try {
                        raw = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
                    } catch (IllegalArgumentException ignored) {
                        raw = null;
                    }
                    if (raw != null && raw.length != 0) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // This first pass reads only the dimensions without allocating pixels, so
                        // images with a side over 2048 are rejected before a full decode.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
                        if (opts.outWidth > 0 && opts.outHeight > 0
                                && opts.outWidth <= 2048 && opts.outHeight <= 2048) {
                            int sample = 1;
                            // The sample doubles while the short side, halved again, would still
                            // be at least 192. Example for 2000×1500: 750 and 375 pass, 187 fails,
                            // so the sample is 4 and the decode is about 500×375.
                            while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= 192) {
                                sample *= 2;
                            }
                            // A fresh Options object clears inJustDecodeBounds so the second pass
                            // returns real pixels.
                            opts = new BitmapFactory.Options();
                            opts.inSampleSize = sample;
                            Bitmap src = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
                            if (src != null) {
                                try {
                                    result = toIconBitmap(src, circle);
                                } finally {
                                    src.recycle();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            int parsed;
            try {
                parsed = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                parsed = Color.parseColor("#4D6BFE");
            }
            int start = parsed;
            // The end colour scales each channel by 0.84, clamped to 0..255, and is opaque.
            // Example: #4D6BFE, which is (77,107,254), becomes (65,90,213).
            int end = Color.rgb(
                    Math.max(0, Math.min(255, Math.round(Color.red(start) * 0.84f))),
                    Math.max(0, Math.min(255, Math.round(Color.green(start) * 0.84f))),
                    Math.max(0, Math.min(255, Math.round(Color.blue(start) * 0.84f)))
            );

            result = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            paint.setShader(new LinearGradient(0, 0, 192, 192, start, end, Shader.TileMode.CLAMP));
            if (circle) {
                canvas.drawCircle(96, 96, 96, paint);
            } else {
                canvas.drawRect(0, 0, 192, 192, paint);
            }

            Drawable whale;
            // If the whale drawable cannot be loaded, control falls into the switch, where "whale"
            // matches no case and gets the plain circle.
            if ("whale".equals(preset) && (whale = ctx.getDrawable(R.drawable.ic_notify_whale)) != null) {
                // mutate keeps the colour filter and bounds from changing other users of the same
                // drawable resource.
                Drawable drawable = whale.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
                // round(40.32) gives 40, so the whale fills 40..152 on both axes.
                int inset = Math.round(192 * 0.21f);
                drawable.setBounds(inset, inset, 192 - inset, 192 - inset);
                drawable.draw(canvas);
            } else {
                canvas.save();
                // Translation is 42.24 px and scale is 4.48, so a 24-unit glyph spans about
                // 42..150 px and the 2.15-unit stroke becomes roughly 9.6 px.
                canvas.translate(192 * 0.22f, 192 * 0.22f);
                canvas.scale(192 / 24f * 0.56f, 192 / 24f * 0.56f);
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setColor(0xFFFFFFFF);
                stroke.setStrokeWidth(2.15f);
                stroke.setStrokeCap(Paint.Cap.ROUND);
                stroke.setStrokeJoin(Paint.Join.ROUND);

                // Unknown preset names draw a plain circle of radius 7. preset must be non-null
                // here, because switching on a null string throws.
                switch (preset) {
                    default:
                        canvas.drawCircle(12, 12, 7, stroke);
                        break;
                    case "terminal": {
                        Path path = new Path();
                        path.moveTo(4, 17);
                        path.lineTo(10, 11);
                        path.lineTo(4, 5);
                        path.moveTo(12, 19);
                        path.lineTo(20, 19);
                        canvas.drawPath(path, stroke);
                        break;
                    }
                    case "shield": {
                        Path path = new Path();
                        path.moveTo(12, 3);
                        path.lineTo(19, 6);
                        path.lineTo(19, 11);
                        path.cubicTo(19, 15.5f, 16, 19.2f, 12, 21);
                        path.cubicTo(8, 19.2f, 5, 15.5f, 5, 11);
                        path.lineTo(5, 6);
                        path.close();
                        canvas.drawPath(path, stroke);
                        break;
                    }
                    case "book": {
                        Path path = new Path();
                        path.moveTo(4, 19.5f);
                        path.lineTo(4, 5.5f);
                        path.arcTo(new RectF(4, 3, 9, 8), 180, 90, false);
                        path.lineTo(20, 3);
                        path.lineTo(20, 20);
                        path.lineTo(6.5f, 20);
                        path.arcTo(new RectF(4, 17, 9, 22), 90, 180, false);
                        path.lineTo(20, 17);
                        canvas.drawPath(path, stroke);
                        break;
                    }
                    case "compass":
                        canvas.drawCircle(12, 12, 9, stroke);
                        Path path = new Path();
                        path.moveTo(16.2f, 7.8f);
                        path.lineTo(14.1f, 14.1f);
                        path.lineTo(7.8f, 16.2f);
                        path.lineTo(9.9f, 9.9f);
                        path.close();
                        canvas.drawPath(path, stroke);
                        break;
                    case "globe":
                        canvas.drawCircle(12, 12, 9, stroke);
                        canvas.drawLine(3, 12, 21, 12, stroke);
                        canvas.drawOval(new RectF(7.5f, 3, 16.5f, 21), stroke);
                        break;
                    case "layers": {
                        Path p = new Path();
                        p.moveTo(12, 3);
                        p.lineTo(21.0f, 7.5f);
                        p.lineTo(12, 12);
                        p.lineTo(3.0f, 7.5f);
                        p.close();
                        p.moveTo(3.0f, 12);
                        p.lineTo(12, 16.5f);
                        p.lineTo(21.0f, 12);
                        p.moveTo(3.0f, 16.5f);
                        p.lineTo(12, 21);
                        p.lineTo(21.0f, 16.5f);
                        canvas.drawPath(p, stroke);
                        break;
                    }
                    case "spark":
                        Path p1 = new Path();
                        p1.moveTo(12, 3);
                        p1.lineTo(14.2f, 8.8f);
                        p1.lineTo(20, 11);
                        p1.lineTo(14.2f, 13.2f);
                        p1.lineTo(12, 19);
                        p1.lineTo(9.8f, 13.2f);
                        p1.lineTo(4, 11);
                        p1.lineTo(9.8f, 8.8f);
                        p1.close();
                        canvas.drawPath(p1, stroke);
                        break;
                }
                canvas.restore();
            }
        }

        // Failed renders are not cached, so the next call retries the decode.
        if (result != null) cache.put(key, result);
        return result;
    }
}
