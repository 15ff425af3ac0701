/*
 * A drawing view that records pen strokes, erasures and picture or document changes, can time them
 * against an audio recording, saves them as a compressed JSON canvas, and replays them.
 * setupCanvas loads or creates the DrawCanvas model and fills the state lists. onSizeChanged then
 * fits the layout to the saved aspect ratio and starts playback, resumed editing or the first
 * picture. Touches pass through startPath, extendPath and endPath, which build a screen Path and a
 * density-independent path string side by side. The parallel paints and paths lists drive onDraw,
 * while linesBeforeRecord, mediasBeforeRecord and operations hold what saveCanvas writes and what
 * playbackTask steps through on the view's handler.
 */
package com.learn.touch.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.learn.lib.util.CodecUtils;
import com.learn.lib.util.GzipUtils;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.FileUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.audio.AudioRecorder;
import com.learn.touch.canvaspanel.CanvasPanelListener;
import com.learn.touch.canvaspanel.ScaleMapper;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.canvaspanel.model.DrawMedia;
import com.learn.touch.canvaspanel.model.EraseLine;
import com.learn.touch.canvaspanel.model.MediaOperation;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.AudioPlayer;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.topic.TopicMediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

public class CanvasView extends View implements MediaPlayer.OnCompletionListener {

    /**
     * TOUCH_VIEW draws strokes, ERASE_VIEW removes strokes that the finger's path crosses, and
     * PLAY_VIEW replays a saved canvas and only allows two-finger panning.
     */
    public enum ViewType {
        TOUCH_VIEW,
        ERASE_VIEW,
        PLAY_VIEW
    }

    public interface PlaybackListener {
        void onPlayFinished();
    }

    /**
     * The operation being built for the stroke in progress; during playback, the operation last
     * taken from the timeline.
     */
    private CanvasOperation currentOperation;
    /**
     * The stroke in progress in canvas coordinates, which are touch coordinates minus the pan
     * offset, divided by scale.
     */
    private Path currentPath;
    /**
     * Midpoint of the first two pointers at the last pan step; moveCanvas pans by the change from
     * this point.
     */
    private PointF lastMidPoint;
    /**
     * The single picture drawn under the strokes at bitmapX, bitmapY; the media methods recycle it
     * before they replace it.
     */
    private Bitmap bitmap;
    /**
     * The stroke in progress as text, "M x,y" followed by "L x,y" parts, with coordinates divided
     * by screen density so they are kept in dp.
     */
    private StringBuilder pathBuilder;

    /**
     * Lines shown on screen, in the order they were finished; erasing and playback remove entries
     * from it by object or id.
     */
    private List<DrawLine> drawLines = new ArrayList<>();
    /**
     * Paints and paths are paired by index, and onDraw strokes paths.get(i) with paints.get(i), so
     * every add or remove must touch both lists.
     */
    private List<Paint> paints = new ArrayList<>();
    private List<Path> paths = new ArrayList<>();

    /**
     * The saved canvas is zoomLevel times the view's size in each dimension; enlargeCanvas steps
     * it through 1, 2 and 4, and a loaded canvas sets it to finalWidth / initialWidth.
     */
    private int zoomLevel = 1;
    /**
     * Drawing scale applied in onDraw and inverted in startPath and extendPath; it is 1 /
     * zoomLevel until setZoom changes it.
     */
    private float scale = 1;
    /**
     * Pan offsets in pixels, kept by moveCanvas between -viewWidth * zoomOffset (or -viewHeight *
     * zoomOffset) and 0.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Pointers down in the current gesture: 1 draws, 2 pans, and 0 after a pinch ends, which stops
     * the remaining finger from drawing.
     */
    private int touchCount = 0;
    private int viewWidth;
    private int viewHeight;
    /**
     * Rate last passed to setZoom; it bounds how far the canvas can be panned.
     */
    private float zoomOffset = 0;
    private boolean recording = false;

    /**
     * The model from setupCanvas; onSizeChanged, playback and saveCanvas read it, so setupCanvas
     * has to run first.
     */
    private DrawCanvas canvas;
    private Gson serializer = new Gson();
    private AudioRecorder recorder;
    /**
     * Key of this canvas; its data, audio and media files are found under this key through
     * ConfigManager.
     */
    private String canvasKey;
    private List<DrawLine> linesBeforeRecord; // 录制之前绘制的线条
    private CanvasPanelListener listener;
    private AudioPlayer player; // 播放音频
    private List<DrawMedia> mediasBeforeRecord;
    /**
     * The timeline: while editing it collects the recording, and in playback it is the loaded list
     * that playbackTask reads.
     */
    private List<CanvasOperation> operations;
    private int operationIndex; // 当前播放的线或者media索引
    /**
     * endTime of the last applied operation, moved forward by pausePlay, so the delay to the next
     * step is always next endTime minus this value.
     */
    private long elapsedTime;
    /**
     * Wall-clock time at which the next playback step was last scheduled; pausePlay measures the
     * time already waited from it.
     */
    private long resumeTime;
    /**
     * Converts stored path strings from the saved canvas's initial dp size into view pixels.
     */
    private ScaleMapper pathParser;
    /**
     * Equals viewWidth / canvas.initialWidth; for example, a 1080 px view over a canvas saved 360
     * dp wide gives 3.0.
     */
    private float playScale;    // 坐标换算系数
    private String photoPath;
    private TopicMediaItem mediaItem;
    /**
     * Top-left of the picture in view pixels; media records store it in dp.
     */
    private int bitmapX;
    private int bitmapY;
    /**
     * Key of a saved canvas whose content is continued under canvasKey; when it is non-empty,
     * editing resumes rather than starting fresh.
     */
    private String recordKey;
    private ViewType viewType;
    /**
     * Playback counts as finished only when both flags are set: onCompletion sets audioDone, and
     * the type 6 operation sets canvasDone, in either order.
     */
    private volatile boolean audioDone = false;
    private volatile boolean canvasDone = false;

    /**
     * All three constructors end in initView so that every inflation path gets the same layer type
     * and mode.
     */
    public CanvasView(Context context) {
        super(context);
        initView();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Antialiased stroke-only paint, used for drawn lines and for the eraser outline in
     * pathsIntersect.
     */
    private Paint createPaint(float width, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        return paint;

    }

    private void initView() {
        // Renders this view through a software layer and starts in drawing mode with an empty
        // stroke buffer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        pathBuilder = new StringBuilder();
        viewType = ViewType.TOUCH_VIEW;
    }

    /**
     * Fits the topic's stored image into the view and adds it as the starting media. A portrait
     * image fills the height and is centered; otherwise it fills the width at the top. For
     * example, 600x1200 in a 1080x1600 view becomes 800x1600 at x = (1080 - 800) / 2 = 140, using
     * integer arithmetic.
     */
    public void setMediaItem(TopicMediaItem item) {
        if (item == null || item.media == null) return;
        String imagePath = ConfigManager.getInstance().getCanvasMediaPath(item.topicId, item.media.id);
        if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) return;

        bitmap = BitmapFactory.decodeFile(imagePath);
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            bitmapWidth = bitmap.getWidth() * getHeight() / bitmap.getHeight();
            bitmapHeight = getHeight();
            bitmapX = (getWidth() - bitmapWidth) / 2;
            bitmapY = 0;
        } else {
            bitmapWidth = getWidth();
            bitmapHeight = bitmap.getHeight() * getWidth() / bitmap.getWidth();
            bitmapX = 0;
            bitmapY = 0;
        }

        // createScaledBitmap can return the same object when the size already matches, so the
        // original is recycled only when a new bitmap was made.
        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
        if (bmp != bitmap) {
            bitmap.recycle();
            bitmap = bmp;
        }

        // Position and size are stored in dp so playback can scale them by playScale to any view
        // size; type 1 marks a picture.
        DrawMedia media = new DrawMedia();
        media.id = item.media.id;
        media.positionX = (int) (bitmapX / AndroidUtils.getScreenDensity());
        media.positionY = (int) (bitmapY / AndroidUtils.getScreenDensity());
        media.width = (int) (bitmapWidth / AndroidUtils.getScreenDensity());
        media.height = (int) (bitmapHeight / AndroidUtils.getScreenDensity());
        media.type = 1;
        // This requires setupCanvas to have run first, since mediasBeforeRecord is null until then.
        mediasBeforeRecord.add(media);
        invalidate();
    }

    /**
     * Same fitting as setMediaPhoto's sibling setMediaItem, but the picture gets a new random id
     * and is copied under canvasKey, where playback looks it up; it also marks the canvas changed.
     */
    public void setMediaPhoto(String filepath) {
        if (TextUtils.isEmpty(filepath)) return;
        File file = new File(filepath);
        if (!file.exists()) return;

        bitmap = BitmapFactory.decodeFile(filepath);
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            bitmapWidth = bitmap.getWidth() * getHeight() / bitmap.getHeight();
            bitmapHeight = getHeight();
            bitmapX = (getWidth() - bitmapWidth) / 2;
            bitmapY = 0;
        } else {
            bitmapWidth = getWidth();
            bitmapHeight = bitmap.getHeight() * getWidth() / bitmap.getWidth();
            bitmapX = 0;
            bitmapY = 0;
        }

        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
        if (bmp != bitmap) {
            bitmap.recycle();
            bitmap = bmp;
        }

        DrawMedia media = new DrawMedia();
        media.id = CommonUtils.randomUuid();
        media.positionX = (int) (bitmapX / AndroidUtils.getScreenDensity());
        media.positionY = (int) (bitmapY / AndroidUtils.getScreenDensity());
        media.width = (int) (bitmapWidth / AndroidUtils.getScreenDensity());
        media.height = (int) (bitmapHeight / AndroidUtils.getScreenDensity());
        media.type = 1;
        mediasBeforeRecord.add(media);

        String dstPath = ConfigManager.getInstance().getCanvasMediaPath(canvasKey, media.id);
        FileUtils.copyFile(filepath, dstPath);
        dirty = true;
        invalidate();
    }

    public void setViewType(ViewType type) {
        this.viewType = type;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // On the first non-zero size in playback or resumed editing, the layout params are shrunk
        // so the view matches the saved canvas's aspect ratio. For example, a 720x1280 canvas in a
        // 1080x1600 view gets width 1600*720/1280 = 900. The next size change then sees matching
        // ratios and starts playback. This requires setupCanvas to have set canvas.
        if (viewWidth == 0 && w > 0) {
            if (viewType == ViewType.PLAY_VIEW || !TextUtils.isEmpty(recordKey)) {
                float canvasRadio = (float) canvas.finalWidth / canvas.finalHeight;
                float viewRadio = (float) w / h;
                if (canvasRadio > viewRadio) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.width = w;
                    params.height = w * canvas.finalHeight / canvas.finalWidth;
                    setLayoutParams(params);
                } else if (canvasRadio < viewRadio) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.height = h;
                    params.width = h * canvas.finalWidth / canvas.finalHeight;
                    setLayoutParams(params);
                }
            }
        }

        // Sizes are stored after the first-size branch, so viewWidth == 0 above means that this is
        // the first layout.
        viewWidth = w;
        viewHeight = h;
        // The document layer takes the canvas's size.
        if (listener != null) {
            // Posted so the listener resizes its layer after the current layout pass; the listener
            // is checked again because it may be cleared before the post runs.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.resizeContainer(viewWidth, viewHeight);
                    }
                }
            });
        }
        // A fresh canvas has finalHeight 0, which gives ratio 0, so it never matches the view and
        // falls through to the last branch.
        float canvasRadio = canvas.finalHeight > 0 ? (float) canvas.finalWidth / canvas.finalHeight : 0f;
        float viewRadio = (float) viewWidth / viewHeight;
        // Playback or resumed editing starts only once the view has the canvas's ratio within
        // 0.01, which is usually the layout pass after the params were shrunk above.
        if (Math.abs(canvasRadio - viewRadio) < 0.01f && viewType == ViewType.PLAY_VIEW) {
            post(new Runnable() {
                @Override
                public void run() {
                    playCanvas();
                }
            });
        } else if (Math.abs(canvasRadio - viewRadio) < 0.01f && !TextUtils.isEmpty(recordKey)) {
            post(new Runnable() {
                @Override
                public void run() {
                    resumeTouchCanvas();
                }
            });
        } else if (TextUtils.isEmpty(recordKey) && viewType != ViewType.PLAY_VIEW) {
            if (viewWidth > 0 && viewHeight > 0 && !TextUtils.isEmpty(photoPath)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setMediaPhoto(photoPath);
                    }
                });
            }
            if(viewWidth > 0 && viewHeight > 0 && mediaItem != null){
                post(new Runnable() {
                    @Override
                    public void run() {
                        setMediaItem(mediaItem);
                    }
                });
            }
        }
    }

    /**
     * 加载canvas数据
     */
    private DrawCanvas loadCanvas(String keyName) {
        File file = new File(keyName);
        DrawCanvas canvas = null;
        if (file.exists() && file.length() >= 5) {
            try {
                byte[] bytes = FileUtils.readFile(file);
                String json = GzipUtils.gunzip(CodecUtils.decode(bytes));
                canvas = serializer.fromJson(json, DrawCanvas.class);
            } catch (Exception e) {
            }
        }
        return canvas;
    }

    /**
     * 开始一条线
     */
    private void startPath(MotionEvent event) {
        // Maps the touch into canvas space. With scale 0.5 and offsetX -100, a touch at x 300
        // gives (300 + 100) / 0.5 = 800 px, which is stored as 400 at density 2.
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        // Clears the text of the previous stroke.
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append("M");
        pathBuilder.append(x / AndroidUtils.getScreenDensity());
        pathBuilder.append(",");
        pathBuilder.append(y / AndroidUtils.getScreenDensity());
        currentPath = new Path();
        currentPath.moveTo(x, y);
        // The startTime is filled here; endPath fills the rest only when the stroke is recorded.
        currentOperation = new CanvasOperation();
        currentOperation.startTime = currentTime();

        // Only drawing strokes are shown; an eraser path stays in currentPath for the hit test in
        // endPath.
        if (viewType == ViewType.TOUCH_VIEW) {
            paints.add(getPaint());
            paths.add(currentPath);
        }
    }

    /**
     * Takes the current pen settings, so the eraser's hit width follows the pen size.
     */
    private Paint getPaint() {
        return createPaint(penSize, penColor);
    }

    /**
     * Finds the unfinished stroke by identity and drops its paint and path together; in erase mode
     * it finds nothing, because startPath added nothing.
     */
    private void removeCurrentPath() {
        for (int i = 0; i < paths.size(); ++i) {
            if (paths.get(i) == currentPath) {
                paints.remove(i);
                paths.remove(i);
                break;
            }
        }
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Colors are stored as uppercase ARGB hex from Integer.toHexString. For example, "FF0000FF"
     * parses to 4278190335, and the int cast keeps the bits as -16776961; a text that cannot be
     * parsed falls back to colorPrimary.
     */
    private int parseColor(String s) {
        int color = 0;
        try {
            // 颜色以ARGB十六进制保存，可能超出int的正数范围
            color = (int) Long.parseLong(s, 16);
        } catch (Exception e) {
            color = getResources().getColor(R.color.colorPrimary);
        }
        return color;
    }

    /**
     * Adds one straight segment to both the screen path and the stored text, using the same
     * mapping as startPath.
     */
    private void extendPath(MotionEvent event) {
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        currentPath.lineTo(x, y);
        pathBuilder.append("L");
        pathBuilder.append(x / AndroidUtils.getScreenDensity());
        pathBuilder.append(",");
        pathBuilder.append(y / AndroidUtils.getScreenDensity());
    }

    /**
     * The lift point is appended as a last segment, and any finished gesture marks the canvas
     * changed.
     */
    private void endPath(MotionEvent event) {
        extendPath(event);
        dirty = true;

        if (viewType == ViewType.TOUCH_VIEW) {
            // startPath appended this stroke's paint last, so the end of the list holds it.
            Paint paint = paints.get(paints.size() - 1);
            DrawLine line = new DrawLine();
            line.id = CommonUtils.randomUuid();
            line.path = pathBuilder.toString();
            // Width goes back to dp, and the color is kept as hex text that parseColor turns back
            // into an int.
            line.width = paint.getStrokeWidth() / AndroidUtils.getScreenDensity();
            line.color = Integer.toHexString(paint.getColor()).toUpperCase();
            drawLines.add(line);

            // While recording, the line becomes a timed type 1 operation; before recording, it
            // joins the starting state that saveCanvas stores as linesBeforeRecord.
            if (recording) {
                currentOperation.endTime = currentTime();
                currentOperation.content = serializer.toJson(line);
                currentOperation.type = 1;
                operations.add(currentOperation);
            } else {
                linesBeforeRecord.add(line);
            }
        } else if (viewType == ViewType.ERASE_VIEW) {
            // The loops work on copies, so removing from the live lists does not shift the indexes
            // being walked; index i pairs the line, paint and path.
            List<DrawLine> tempLines = new ArrayList<>();
            tempLines.addAll(drawLines);
            List<Paint> tempPaints = new ArrayList<>();
            tempPaints.addAll(paints);
            List<Path> tempPaths = new ArrayList<>();
            tempPaths.addAll(paths);

            List<String> deleteLineIds = new ArrayList<>();
            for (int i = 0; i < tempPaths.size(); ++i) {
                Path lastPath = tempPaths.get(i);
                // Every shown stroke whose outline crosses the eraser's outline is removed from
                // the screen; before recording it also leaves the starting lines, and while
                // recording its id is collected.
                if (pathsIntersect(lastPath, currentPath)) {    // 有相交的线
                    if (recording) {
                        deleteLineIds.add(tempLines.get(i).id);
                    } else {
                        linesBeforeRecord.remove(tempLines.get(i));
                    }
                    drawLines.remove(tempLines.get(i));
                    paints.remove(tempPaints.get(i));
                    paths.remove(tempPaths.get(i));
                }
            }

            // While recording, every eraser stroke becomes a type 2 operation that lists the ids
            // it removed, and the list may be empty.
            if (recording) {
                EraseLine erase = new EraseLine();
                erase.ids = deleteLineIds.toArray(new String[deleteLineIds.size()]);
                currentOperation.content = serializer.toJson(erase);
                currentOperation.endTime = currentTime();
                currentOperation.type = 2;
                operations.add(currentOperation);
            }
        }
    }

    /**
     * 检测two paths是否相交
     */
    private boolean pathsIntersect(Path path1, Path path2) {
        Paint stroke = getPaint();
        Path outline1 = new Path();
        stroke.getFillPath(path1, outline1);
        RectF rect1 = new RectF();
        outline1.computeBounds(rect1, true);
        Region region1 = new Region();
        // Each region is the path's stroke outline at the pen width, clipped to its bounds rounded
        // outward to whole pixels.
        region1.setPath(outline1, new Region((int) Math.floor(rect1.left), (int) Math.floor(rect1.top),
                (int) Math.ceil(rect1.right), (int) Math.ceil(rect1.bottom)));
        Path outline2 = new Path();
        stroke.getFillPath(path2, outline2);
        RectF rect2 = new RectF();
        outline2.computeBounds(rect2, true);
        Region region2 = new Region();
        region2.setPath(outline2, new Region((int) Math.floor(rect2.left), (int) Math.floor(rect2.top),
                (int) Math.ceil(rect2.right), (int) Math.ceil(rect2.bottom)));
        return region1.op(region2, Region.Op.INTERSECT);
    }

    /**
     * Stores the starting midpoint so the first moveCanvas pans only by real finger movement.
     */
    private void beginPinch(MotionEvent event) {
        lastMidPoint = midPoint(event);
    }

    /**
     * Pans by the change in the two-finger midpoint and clamps the result. With viewWidth 1080 and
     * zoomOffset 1, offsetX stays in [-1080, 0]; with zoomOffset 0, the canvas cannot move. The
     * listener gets the new offset so the document layer pans with it.
     */
    private void moveCanvas(MotionEvent event) {
        PointF p = midPoint(event);
        offsetX = offsetX + p.x - lastMidPoint.x;
        if (offsetX < -viewWidth * zoomOffset) {
            offsetX = -viewWidth * zoomOffset;
        } else if (offsetX > 0) {
            offsetX = 0;
        }

        offsetY = offsetY + p.y - lastMidPoint.y;
        if (offsetY < -viewHeight * zoomOffset) {
            offsetY = -viewHeight * zoomOffset;
        } else if (offsetY > 0) {
            offsetY = 0;
        }
        lastMidPoint = p;
        if (listener != null) {
            listener.updateContainerOffset(offsetX, offsetY);
        }
    }

    /**
     * Needs at least two pointers in the event, because it reads pointer indexes 0 and 1.
     */
    private PointF midPoint(MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(x, y);
    }

    /**
     * Applies operations[operationIndex], then reposts itself after the gap between that
     * operation's endTime and the next one's. For example, endTimes 1000 and 1500 give a 500 ms
     * delay. The type 6 operation ends the chain without reposting.
     */
    private Runnable playbackTask = new Runnable() {
        @Override
        public void run() {
            if (operations.size() > operationIndex) {
                currentOperation = operations.get(operationIndex);
                // A recorded line is rebuilt at view scale: its width is multiplied by playScale,
                // and pathParser converts its path text.
                if (currentOperation.type == 1 && currentOperation.content != null) {
                    DrawLine line = serializer.fromJson(currentOperation.content, DrawLine.class);
                    Paint paint = createPaint(line.width * playScale, parseColor(line.color));
                    paints.add(paint);
                    Path path = pathParser.parsePath(line.path);
                    paths.add(path);
                    drawLines.add(line);
                    elapsedTime = operations.get(operationIndex++).endTime;
                    postDelayed(this, operations.get(operationIndex).endTime - elapsedTime);
                    resumeTime = System.currentTimeMillis();
                } else if (currentOperation.type == 2 && currentOperation.content != null) {
                    EraseLine line = serializer.fromJson(currentOperation.content, EraseLine.class);
                    if (line.isAll == 1) {  // 清空所有
                        paints.clear();
                        paths.clear();
                        drawLines.clear();
                    } else {
                        // 需要保留原来的东西
                        List<DrawLine> tempLines = new ArrayList<>();
                        tempLines.addAll(drawLines);
                        List<Paint> tempPaints = new ArrayList<>();
                        tempPaints.addAll(paints);
                        List<Path> tempPaths = new ArrayList<>();
                        tempPaths.addAll(paths);

                        for (int i = 0; i < line.ids.length; ++i) {
                            for (int j = 0; j < tempLines.size(); ++j) {
                                if (tempLines.get(j).id.equals(line.ids[i])) {
                                    drawLines.remove(tempLines.get(j));
                                    paints.remove(tempPaints.get(j));
                                    paths.remove(tempPaths.get(j));
                                }
                            }
                        }
                    }
                    elapsedTime = operations.get(operationIndex++).endTime;
                    postDelayed(this, operations.get(operationIndex).endTime - elapsedTime);
                    resumeTime = System.currentTimeMillis();
                } else if (currentOperation.type == 4 && currentOperation.content != null) {
                    applyMediaOperation(serializer.fromJson(currentOperation.content, MediaOperation.class));
                    elapsedTime = operations.get(operationIndex++).endTime;
                    postDelayed(this, operations.get(operationIndex).endTime - elapsedTime);
                    resumeTime = System.currentTimeMillis();
                } else if (currentOperation.type == 6) {
                    AndroidUtils.debugPrint("playCanvasComplete = true");
                    canvasDone = true;
                    if(audioDone){
                        playing = false;
                        if (listener != null) {
                            listener.resetPlayButton();
                        }
                    }
                } else {
                    elapsedTime = operations.get(operationIndex++).endTime;
                    postDelayed(this, operations.get(operationIndex).endTime - elapsedTime);
                    resumeTime = System.currentTimeMillis();
                }
                invalidate();
            }
        }
    };

    /**
     * Restores a saved canvas for further editing without replaying its timeline, because
     * setupCanvas already folded the recorded operations into linesBeforeRecord and
     * mediasBeforeRecord. Everything is scaled from the saved initial dp width to the current view
     * width.
     */
    private void resumeTouchCanvas() {
        playScale = (float) viewWidth / canvas.initialWidth;
        AndroidUtils.debugPrint("continueTouchCanvas: playScaleTimes=" + playScale);

        if (mediasBeforeRecord != null && mediasBeforeRecord.size() > 0) {
            if (!openDocument(mediasBeforeRecord.get(0))) {
                bitmapX = (int) (mediasBeforeRecord.get(0).positionX * playScale);
                bitmapY = (int) (mediasBeforeRecord.get(0).positionY * playScale);
                // The picture is copied from recordKey's files into this canvas's files, so a
                // later save of canvasKey can still find it.
                String imagePath = copyMedia(recordKey, mediasBeforeRecord.get(0).id);
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    bitmap = BitmapFactory.decodeFile(imagePath); // 绘制图片的第一帧
                    if (bitmap != null) {
                        int width = (int) (mediasBeforeRecord.get(0).width * playScale);
                        int height = (int) (mediasBeforeRecord.get(0).height * playScale);
                        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        if (bmp != bitmap) {
                            bitmap.recycle();
                            bitmap = bmp;
                        }
                    }
                }
            }
        }
        // Maps stored dp coordinates onto the current view's pixels, in the same way as
        // playCanvas.
        pathParser = new ScaleMapper.Builder().setSrcWidth(canvas.initialWidth).setSrcHeight(canvas.initialHeight)
                .setDstWidth(viewWidth).setDstHeight(viewHeight).build();
        if (linesBeforeRecord != null && linesBeforeRecord.size() > 0) {
            for (DrawLine line : linesBeforeRecord) {   // 绘制录制之前的线条
                Paint paint = createPaint(line.width * playScale, parseColor(line.color));
                paints.add(paint);
                Path path = pathParser.parsePath(line.path);
                paths.add(path);
                drawLines.add(line);
            }
        }
        invalidate();
    }

    /**
     * 绘制回放canvas数据
     */
    private void playCanvas() {
        playScale = (float) viewWidth / canvas.initialWidth;
        AndroidUtils.debugPrint("playCanvas: playScaleTimes=" + playScale);
        // A replay starts with neither the drawing nor the audio done.
        audioDone = false;
        canvasDone = false;

        if (mediasBeforeRecord != null && mediasBeforeRecord.size() > 0 && !openDocument(mediasBeforeRecord.get(0))) {
            bitmapX = (int) (mediasBeforeRecord.get(0).positionX * playScale);
            bitmapY = (int) (mediasBeforeRecord.get(0).positionY * playScale);
            String imagePath = ConfigManager.getInstance().getCanvasMediaPath(canvasKey, mediasBeforeRecord.get(0).id);
            File file = new File(imagePath);
            // When this canvas has no local copy of the picture and it is the topic's own media,
            // the topic's image is used instead.
            if (!file.exists() && mediaItem != null && mediaItem.media != null &&
                    mediasBeforeRecord.get(0).id.equals(mediaItem.media.id)) {
                // 本地没有时使用题目的图片
                imagePath = ConfigManager.getInstance().getCanvasMediaPath(mediaItem.topicId, mediaItem.media.id);
            }
            bitmap = BitmapFactory.decodeFile(imagePath); // 绘制图片的第一帧
            if (bitmap != null) {
                int width = (int) (mediasBeforeRecord.get(0).width * playScale);
                int height = (int) (mediasBeforeRecord.get(0).height * playScale);
                Bitmap bmp = Bitmap.createScaledBitmap(bitmap, width, height, false);
                if (bmp != bitmap) {
                    bitmap.recycle();
                    bitmap = bmp;
                }
            }
        }

        pathParser = new ScaleMapper.Builder().setSrcWidth(canvas.initialWidth).setSrcHeight(canvas.initialHeight)
                .setDstWidth(viewWidth).setDstHeight(viewHeight).build();
        if (linesBeforeRecord != null && linesBeforeRecord.size() > 0) {
            for (DrawLine line : linesBeforeRecord) {   // 绘制录制之前的线条
                Paint paint = createPaint(line.width * playScale, parseColor(line.color));
                paints.add(paint);
                Path path = pathParser.parsePath(line.path);
                paths.add(path);
                drawLines.add(line);
            }
        }


        // Without a leading type 5 operation, only the starting state is shown and playing stays
        // false.
        if (operations != null && operations.size() > 0) {
            if (operations.get(0).type == 5) {
                operationIndex = 0;
                player.play(ConfigManager.getInstance().getCanvasVoicePath(canvasKey));
                elapsedTime = operations.get(operationIndex++).endTime;
                postDelayed(playbackTask, operations.get(operationIndex).endTime - elapsedTime);
                resumeTime = System.currentTimeMillis();
                playing = true;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, bitmapX, bitmapY, null);
        }
        for (int i = 0; i < paths.size(); ++i) {
            Path path = paths.get(i);
            Paint paint = paints.get(i);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One finger draws (unless playing), and a second finger switches the gesture to panning;
        // the mask separates the ACTION_POINTER events.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchCount = 1;
                if (viewType != ViewType.PLAY_VIEW) {
                    startPath(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (viewType != ViewType.PLAY_VIEW && touchCount == 1) {
                    extendPath(event);
                } else if (touchCount == 2) {
                    moveCanvas(event);
                }
                break;
            // A gesture that stayed single-finger ends its stroke; after a pinch, the stroke the
            // first finger started is discarded.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (viewType != ViewType.PLAY_VIEW && touchCount == 1) {
                    endPath(event);
                    touchCount = 0;
                } else if (viewType != ViewType.PLAY_VIEW) {
                    removeCurrentPath();
                }
                break;
            // The second pointer starts a pan from the current midpoint; a third pointer only
            // raises the count.
            case MotionEvent.ACTION_POINTER_DOWN:
                ++touchCount;
                if (touchCount == 2) {
                    beginPinch(event);
                }
                break;
            // The last pan step is applied, and the count drops to 0, so the remaining finger
            // neither draws nor pans until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                if (touchCount == 2) {
                    moveCanvas(event);
                    touchCount = 0;
                }
                break;
        }
        // Every touch is consumed and triggers a redraw.
        invalidate();
        return true;
    }

    /**
     * Has to run before layout and before any drawing. PLAY_VIEW loads the canvas under key into
     * read-only lists. Editing loads recordKey's canvas: if there is none, it starts empty;
     * otherwise it folds the recorded operations into the starting lines and media, so a new
     * recording starts with an empty timeline.
     */
    public DrawCanvas setupCanvas(ViewType type, String key, String recordKey) {
        canvasKey = key;
        this.recordKey = recordKey;
        viewType = type;

        if (type == ViewType.PLAY_VIEW) { // 回放
            canvas = loadCanvas(ConfigManager.getInstance().getCanvasCvsPath(key));
            if (canvas != null) {
                if(canvas.initialWidth != 0) {
                    // Integer division; for example, finalWidth 720 over initialWidth 360 gives
                    // zoomLevel 2 and scale 0.5.
                    zoomLevel = canvas.finalWidth / canvas.initialWidth;
                    scale = 1.0f / zoomLevel;
                }

                if(canvas.linesBeforeRecord != null) {
                    // Arrays.asList gives fixed-size lists, which playback only reads.
                    linesBeforeRecord = Arrays.asList(canvas.linesBeforeRecord);
                }
                if(canvas.mediasBeforeRecord != null){
                    mediasBeforeRecord = Arrays.asList(canvas.mediasBeforeRecord);
                }
                if(canvas.recordedOperations != null) {
                    operations = Arrays.asList(canvas.recordedOperations);
                    // The audio player exists only when the canvas has recorded operations, and
                    // playCanvas and resumePlay use it only in that case.
                    player = new AudioPlayer(this);
                }
            }
        } else {    // 编辑
            canvas = loadCanvas(ConfigManager.getInstance().getCanvasCvsPath(recordKey));
            // A canvas with nothing saved under recordKey starts empty, with growable lists for
            // drawing and recording.
            if(canvas == null){ // 全新绘制
                canvas = new DrawCanvas();
                canvas.version = "2017001";
                linesBeforeRecord = new ArrayList<>();
                mediasBeforeRecord = new ArrayList<>();
                operations = new ArrayList<>();
            }else{  // 继续绘制
                if(canvas.initialWidth != 0) {
                    zoomLevel = canvas.finalWidth / canvas.initialWidth;
                    scale = 1.0f / zoomLevel;
                }
                linesBeforeRecord = new ArrayList<>();
                if(canvas.linesBeforeRecord != null) {
                    linesBeforeRecord.addAll(Arrays.asList(canvas.linesBeforeRecord));
                }
                mediasBeforeRecord = new ArrayList<>();
                if(canvas.mediasBeforeRecord != null) {
                    mediasBeforeRecord.addAll(Arrays.asList(canvas.mediasBeforeRecord));
                }
                operations = new ArrayList<>();
                if(canvas.recordedOperations != null) {
                    operations.addAll(Arrays.asList(canvas.recordedOperations));
                    // Replays the timeline in order on the starting lines: type 1 adds a line, and
                    // type 2 clears them all or removes the listed ids.
                    for(CanvasOperation operation : operations){
                        if(operation.type == 1 && operation.content != null){
                            DrawLine drawLine = CommonUtils.fromJson(operation.content, DrawLine.class);
                            if(drawLine != null){
                                linesBeforeRecord.add(drawLine);
                            }
                        }else if(operation.type == 2 && operation.content != null){
                            EraseLine eraseLine = CommonUtils.fromJson(operation.content, EraseLine.class);
                            if(eraseLine != null && eraseLine.isAll == 1){
                                linesBeforeRecord.clear();
                            }else if(eraseLine != null && eraseLine.ids != null && eraseLine.ids.length > 0){
                                List<DrawLine> oldLines = new ArrayList<>();
                                oldLines.addAll(linesBeforeRecord);
                                for(int i=0; i<eraseLine.ids.length; ++i) {
                                    for(int j=0; j<oldLines.size(); ++j){
                                        if(oldLines.get(j).id.equals(eraseLine.ids[i])){
                                            linesBeforeRecord.remove(oldLines.get(j));
                                        }
                                    }
                                }
                            }
                        }else if(operation.type == 4 && operation.content != null){
                            // Media operations fold the same way: 3 clears, 4 sets the one media,
                            // 5 turns a document's page.
                            MediaOperation mediaOperation = CommonUtils.fromJson(operation.content, MediaOperation.class);
                            if(mediaOperation != null && mediaOperation.type == 3){
                                mediasBeforeRecord.clear();
                            }else if(mediaOperation != null && mediaOperation.type == 4 && mediaOperation.media != null){
                                mediasBeforeRecord.clear();
                                mediasBeforeRecord.add(mediaOperation.media);
                            }else if(mediaOperation != null && mediaOperation.type == 5 && mediaOperation.media != null){
                                for(DrawMedia media : mediasBeforeRecord){
                                    if(media.id != null && media.id.equals(mediaOperation.media.id)){
                                        media.currentPage = mediaOperation.media.currentPage;
                                    }
                                }
                            }
                        }
                    }
                    // Everything recorded now lives in the starting state, so the old timeline is
                    // dropped.
                    operations.clear();
                }
            }
        }
        return canvas;
    }

    public void setOnCanvasListener(CanvasPanelListener listener) {
        this.listener = listener;
    }

    /**
     * 释放所占资源
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (recording && recorder != null) {
            recorder.stop();
            recorder = null;
        }

        removeCallbacks(playbackTask);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * 设置缩放比例
     */
    public void setZoom(float newZoomRate) {
        scale = (1.0f + newZoomRate) / zoomLevel;
        offsetX *= newZoomRate;
        offsetY *= newZoomRate;
        zoomOffset = newZoomRate;
        invalidate();
    }

    /**
     * 是否绘制了图像
     */
    public boolean hasPaths() {
        return paths.size() > 0;
    }

    /**
     * While recording, a clear is stored as a type 2 operation with isAll 1 and an empty id list.
     * Before recording, it empties the starting lines. In PLAY_VIEW, only the screen is cleared.
     */
    public void clearPaths() {
        if (paths.size() == 0) return;

        if (recording) {
            CanvasOperation operation = new CanvasOperation();
            EraseLine line = new EraseLine();
            line.ids = new String[0];
            line.isAll = 1;
            operation.content = serializer.toJson(line);
            operation.startTime = currentTime();
            operation.endTime = currentTime();
            operation.type = 2;
            operations.add(operation);
        } else if (viewType != ViewType.PLAY_VIEW) {
            linesBeforeRecord.clear();
            dirty = true;
        }

        drawLines.clear();
        paints.clear();
        paths.clear();
        invalidate();
    }

    /**
     * 放大一级
     *
     * @return true，放大成功； false，不能再放大
     */
    public boolean enlargeCanvas() {
        boolean canZoom = true;
        if (zoomLevel == 1) {
            zoomLevel = 2;
            scale = 1.0f / zoomLevel;
            zoomOffset = 0;
            offsetX = 0;
            offsetY = 0;
            invalidate();
        } else if (zoomLevel == 2) {
            zoomLevel = 4;
            scale = 1.0f / zoomLevel;
            zoomOffset = 0;
            offsetX = 0;
            offsetY = 0;
            invalidate();
        } else {
            canZoom = false;
        }
        return canZoom;
    }

    /**
     * Set by every edit, photo, media change and recording start; saveCanvas and saveImage do
     * nothing while it is false.
     */
    private boolean dirty = false;

    /**
     * Field initializers run after View's constructor has set the context, so getResources is
     * usable here.
     */
    private int penColor = getResources().getColor(R.color.colorPrimary);

    /**
     * The default pen is 3 dp, converted to pixels.
     */
    private float penSize = AndroidUtils.dipToPx(3);

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public ViewType getViewType() {
        return viewType;
    }

    /**
     * Whether anything was drawn, erased, added or recorded since the canvas was set up.
     */
    public boolean isModified() {
        return dirty;
    }

    /**
     * True only while a live picture is shown; a document shown through the listener leaves it
     * false.
     */
    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Shows a picked media: a picture fitted into the view like setMediaPhoto (copied under this
     * canvas's key, where playback looks it up), or a document through the listener. Before
     * recording it replaces the media the canvas starts with; while recording it is kept as a
     * timed media operation (type 4, set).
     */
    public void setTopicMedia(TopicMedia topicMedia) {
        if (topicMedia == null || TextUtils.isEmpty(topicMedia.id)) return;
        DrawMedia media = new DrawMedia();
        media.id = topicMedia.id;
        media.URL = topicMedia.URL;
        if (topicMedia.type == 2) {
            media.type = 2;
            openDocument(media);
        } else {
            String path = ConfigManager.getInstance().getCanvasMediaPath(canvasKey, media.id);
            // The source is copied only when it is an existing file at another path; the picture
            // is then always decoded from the copy under canvasKey, which is where playback reads
            // it.
            if (!TextUtils.isEmpty(topicMedia.url) && !topicMedia.url.equals(path) && new File(topicMedia.url).exists()) {
                FileUtils.copyFile(topicMedia.url, path);
            }
            Bitmap source = BitmapFactory.decodeFile(path);
            if (source == null) return;
            int width;
            int height;
            // Uses the same portrait and landscape fitting as setMediaItem, with the picture
            // always at the top.
            if (source.getWidth() < source.getHeight()) {
                width = source.getWidth() * getHeight() / source.getHeight();
                height = getHeight();
                bitmapX = (getWidth() - width) / 2;
            } else {
                width = getWidth();
                height = source.getHeight() * getWidth() / source.getWidth();
                bitmapX = 0;
            }
            bitmapY = 0;
            if (listener != null) {
                listener.hideDocs();
            }
            // Recycles the picture shown before and the decoded source once a scaled copy exists.
            replaceBitmap(source, width, height);
            media.type = 1;
            media.positionX = (int) (bitmapX / AndroidUtils.getScreenDensity());
            media.positionY = (int) (bitmapY / AndroidUtils.getScreenDensity());
            media.width = (int) (width / AndroidUtils.getScreenDensity());
            media.height = (int) (height / AndroidUtils.getScreenDensity());
        }
        if (recording) {
            recordMediaOperation(4, media);
        } else {
            // Before recording, the picked media becomes the only starting media.
            mediasBeforeRecord.clear();
            mediasBeforeRecord.add(media);
        }
        dirty = true;
        invalidate();
    }

    /**
     * Drops the shown picture or document (while recording: a media operation type 3, clear).
     */
    public void removeMedia() {
        // Recycles only a live picture, but clears the reference in every case.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        if (listener != null) {
            listener.hideDocs();
        }
        if (recording) {
            recordMediaOperation(3, null);
        } else if (mediasBeforeRecord != null) {
            mediasBeforeRecord.clear();
        }
        dirty = true;
        invalidate();
    }

    /**
     * Turns the shown document to page (0-based); while recording a media operation type 5.
     */
    public void recordPageChange(String id, int page) {
        if (listener != null) {
            listener.updateDocsPosition(page);
        }
        if (recording) {
            DrawMedia media = new DrawMedia();
            media.id = id;
            media.currentPage = page;
            media.type = 2;
            recordMediaOperation(5, media);
        } else if (mediasBeforeRecord != null) {
            // Before recording, the page is stored on the matching starting media, so playback
            // opens the document at that page.
            for (DrawMedia media : mediasBeforeRecord) {
                if (media.id != null && media.id.equals(id)) {
                    media.currentPage = page;
                }
            }
        }
        dirty = true;
    }

    /**
     * Wraps a media change in a type 4 timeline operation with zero duration; the MediaOperation
     * type (3, 4 or 5) tells applyMediaOperation what to do.
     */
    private void recordMediaOperation(int type, DrawMedia media) {
        MediaOperation mediaOperation = new MediaOperation();
        mediaOperation.type = type;
        mediaOperation.media = media;
        CanvasOperation operation = new CanvasOperation();
        operation.startTime = currentTime();
        operation.endTime = currentTime();
        operation.type = 4;
        operation.content = serializer.toJson(mediaOperation);
        operations.add(operation);
    }

    /**
     * Plays a recorded media operation back: 3 clears, 4 shows the media at its stored place, 5
     * turns the document's page.
     */
    private void applyMediaOperation(MediaOperation operation) {
        if (operation == null) return;
        if (operation.type == 3) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
            if (listener != null) {
                listener.hideDocs();
            }
        } else if (operation.type == 4 && operation.media != null && !openDocument(operation.media)) {
            // Reads the picture from canvasKey's files, where setTopicMedia copied it, and scales
            // its dp position and size by playScale; if it cannot be decoded, the previous picture
            // stays.
            Bitmap source = BitmapFactory.decodeFile(ConfigManager.getInstance().getCanvasMediaPath(canvasKey, operation.media.id));
            if (source != null) {
                if (listener != null) {
                    listener.hideDocs();
                }
                bitmapX = (int) (operation.media.positionX * playScale);
                bitmapY = (int) (operation.media.positionY * playScale);
                replaceBitmap(source, (int) (operation.media.width * playScale), (int) (operation.media.height * playScale));
            }
        } else if (operation.type == 5 && operation.media != null && listener != null) {
            listener.updateDocsPosition(operation.media.currentPage);
        }
    }

    /**
     * A document (media type 2) is shown by the listener in place of the picture; returns false
     * for a picture.
     */
    private boolean openDocument(DrawMedia media) {
        // Recycles the picture so that only the listener's document shows.
        if (media.type != 2) {
            return false;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        if (listener != null) {
            listener.openDocument(media.id, media.currentPage);
        }
        return true;
    }

    /**
     * The picture id of the canvas under fromKey, copied under this canvas's key so that the
     * saved canvas finds it; returns the path to read it from.
     */
    private String copyMedia(String fromKey, String id) {
        // If no copy can be made, the path under fromKey is returned, so the caller still shows
        // the picture.
        String path = ConfigManager.getInstance().getCanvasMediaPath(canvasKey, id);
        String source = ConfigManager.getInstance().getCanvasMediaPath(fromKey, id);
        if (!new File(path).exists() && new File(source).exists()) {
            FileUtils.copyFile(source, path);
        }
        return new File(path).exists() ? path : source;
    }

    /**
     * Recycles the old picture first, and recycles the source only when scaling produced a new
     * bitmap, because the source may be returned as is.
     */
    private void replaceBitmap(Bitmap source, int width, int height) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createScaledBitmap(source, width, height, false);
        if (bitmap != source) {
            source.recycle();
        }
    }

    /**
     * 开始录制canvas
     */
    public void startRecording() {
        if (!recording) {
            String audioPath = ConfigManager.getInstance().getCanvasVoicePath(canvasKey);
            File audioFile = new File(audioPath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
            CanvasOperation operation = new CanvasOperation();
            operation.startTime = currentTime();

            recorder = new AudioRecorder(audioFile);
            recorder.start();

            operation.endTime = currentTime();
            operation.type = 5;
            operations.add(operation);

            dirty = true;
            recording = true;
        }
    }

    public DrawCanvas saveCanvas() {
        // This returns null without writing when nothing changed since setupCanvas. Strokes, photos and
        // recording set dirty.
        if (!dirty) return null;
        String drawPath = ConfigManager.getInstance().getCanvasCvsPath(canvasKey);
        File drawFile = new File(drawPath);
        if (drawFile.exists()) {
            drawFile.delete();
        }

        // Stops the recorder and closes the timeline with a type 6 operation, which is where
        // playback marks the drawing done.
        if (recording) {
            // 添加CanvasOperation
            CanvasOperation operation = new CanvasOperation();
            operation.startTime = currentTime();
            recorder.stop();
            operation.endTime = currentTime();
            operation.type = 6;
            operations.add(operation);
            recording = false;
        }

        // Sizes are kept in dp, and the final size is zoomLevel times the initial size. For
        // example, a 1080x1600 view at density 3 gives 360x533, and zoomLevel 2 makes it 720x1066.
        canvas.initialWidth = (int) (viewWidth / AndroidUtils.getScreenDensity());
        canvas.initialHeight = (int) (viewHeight / AndroidUtils.getScreenDensity());
        canvas.finalWidth = canvas.initialWidth * zoomLevel;
        canvas.finalHeight = canvas.initialHeight * zoomLevel;
        canvas.linesBeforeRecord = linesBeforeRecord.toArray(new DrawLine[linesBeforeRecord.size()]);
        canvas.mediasBeforeRecord = mediasBeforeRecord.toArray(new DrawMedia[mediasBeforeRecord.size()]);
        canvas.recordedOperations = operations.toArray(new CanvasOperation[operations.size()]);

        String json = serializer.toJson(canvas);
        saveCanvasFile(json, drawFile);
        // saveCanvasFile deletes the file or never writes it when it fails, so a missing file
        // means the save did not happen.
        if (!drawFile.exists()) return null;
        return canvas;
    }

    /**
     * Writes a JPEG at quality 80 of the current view under the images directory, named by
     * canvasKey; destroying the drawing cache first forces a fresh snapshot.
     */
    public void saveImage(){
        if(!dirty) return;

        String imgPath = ConfigManager.getInstance().getImagesDir() + canvasKey;
        File imgFile = new File(imgPath);
        if(imgFile.exists()){
            imgFile.delete();
        }

        setDrawingCacheEnabled(true);
        destroyDrawingCache();
        Bitmap bmp = getDrawingCache();

        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(imgFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gzips the JSON and encodes it with CodecUtils, the reverse of loadCanvas. An empty result
     * writes nothing, and a failed write deletes the partial file.
     */
    private void saveCanvasFile(String content, File file){
        byte[] bytes = CodecUtils.encode(GzipUtils.gzip(content));
        if(bytes == null || bytes.length <= 0) return;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try{
                if(fos != null) {
                    fos.close();
                }
            }catch (IOException e1){
                e1.printStackTrace();
            }
        }
    }

    /**
     * 是否正在播放中
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Set when playCanvas starts the audio or resumePlay continues it, and cleared by pausing or
     * by playback finishing.
     */
    private volatile boolean playing = false;

    /**
     * 暂停回放
     */
    public void pausePlay() {
        if (playing) {
            playing = false;
            elapsedTime += System.currentTimeMillis() - resumeTime;
            removeCallbacks(playbackTask);
            if (player != null) {
                player.pause();
            }
        }
    }

    /**
     * 继续播放
     */
    public void resumePlay() {
        if (!playing) {
            if (audioDone && canvasDone) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
                drawLines.clear();
                paints.clear();
                paths.clear();
                playCanvas();
            } else if (player != null) {
                postDelayed(playbackTask, operations.get(operationIndex).endTime - elapsedTime);
                resumeTime = System.currentTimeMillis();
                player.resume();
                playing = true;
            }
        }
    }

    /**
     * Called when the audio ends; playback finishes here only if the type 6 operation has already
     * been applied.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AndroidUtils.debugPrint("playAudioComplete = true");
        audioDone = true;
        if(canvasDone){
            playing = false;
            if (listener != null) {
                listener.resetPlayButton();
            }
        }
    }
}
