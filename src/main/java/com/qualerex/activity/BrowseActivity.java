/*
 * Shows the picture or video folder as a grid of thumbnails and opens, multi-selects or deletes
 * files from it. The rows live in the shared static list MediaItem.items: loadFiles rebuilds that
 * list from the current folder and extension, and GridAdapter reads it directly. Every change to
 * the list or to the checked flags must be followed by adapter.notifyDataSetChanged(). Tab buttons
 * and horizontal swipes switch the folder. A long press enters select mode, where taps toggle
 * checks and Delete removes the checked files. A video's ".thm" thumbnail is removed along with
 * it.
 */
package com.qualerex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornero.playerlibrary.PlayerActivity;
import com.qualerex.util.MediaUtils;
import com.qualerex.util.MediaItem;
import com.qualerex.base.MyApplication;
import com.sunflower.eachine.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrowseActivity extends Activity implements View.OnClickListener {
    /**
     * When true, item taps toggle the checked flag instead of opening the file, and the adapter
     * draws the selection overlay.
     */
    boolean selectMode = false;
    /**
     * Tracks which way the select-all button toggles next; exitSelectMode resets it together with
     * the button label.
     */
    boolean allSelected = false;
    private GridAdapter adapter;
    private GridView gridView;
    Button deleteButton, cancelButton;
    private Button videoTab, pictureTab, selectAllButton;
    private ArrayList<String> selectedPaths;
    private final String imageExtension = ".jpg";
    private final String videoExtension = ".mp4";
    /**
     * fileExtension and folderPath always change together in showPictures and showVideos, and
     * together they define what loadFiles lists.
     */
    private String fileExtension;
    private String folderPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        initViews();
        // The adapter uses the application context only to get a LayoutInflater.
        adapter = new GridAdapter(MyApplication.getContext());
        fileExtension = imageExtension;
        folderPath = MyApplication.pictureDir;
        pictureTab.setSelected(true);
        // The list is filled before setAdapter, so the grid's first layout already sees the rows.
        loadFiles();
        gridView.setAdapter(adapter);

        // Horizontal swipe switches between the picture and video tabs
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = event.getX();
                    upY = event.getY();
                    float deltaY = Math.abs(upY - downY);
                    // A right swipe goes to pictures and a left swipe to videos. The finger must
                    // move more than 100 px sideways and less than 300 px vertically. For example,
                    // a move from x=50 to x=200 with 40 px of drift shows pictures.
                    if (upX - downX > 100 && deltaY < 300) {
                        showPictures();
                    } else if (downX - upX > 100 && deltaY < 300) {
                        showVideos();
                    }
                }
                // Returning false leaves the event unconsumed, so the grid still scrolls and fires
                // its item click listeners.
                return false;
            }
        });
    }

    /**
     * The comparator returns sy.compareTo(sx), so names sort in descending order. loadFiles runs
     * it after every reload.
     */
    void sortFiles() {
        if (!MediaItem.items.isEmpty())
            Collections.sort(MediaItem.items, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem x, MediaItem y) {
                    return compareItems(x, y);
                }

                public int compareItems(MediaItem x, MediaItem y) {
                    // Both names lose the same suffixes, so compare(x, y) == -compare(y, x).
                    String sx = x.name.toLowerCase().replace(imageExtension, "").replace(videoExtension, "").replace(".avi", "");
                    String sy = y.name.toLowerCase().replace(imageExtension, "").replace(videoExtension, "").replace(".avi", "");
                    return sy.compareTo(sx);
                }
            });
    }

    void initViews() {
        pictureTab = findViewById(R.id.tv_picture);
        pictureTab.setOnClickListener(this);
        videoTab = findViewById(R.id.tv_video);
        videoTab.setOnClickListener(this);
        findViewById(R.id.BtnBack).setOnClickListener(this);
        cancelButton = findViewById(R.id.BtnCancel);
        cancelButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.BtnDelete);
        deleteButton.setOnClickListener(this);
        selectAllButton = findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);
        gridView = findViewById(R.id.GridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaItem mediaItem = MediaItem.items.get(position);
                if (selectMode) {
                    // The flag lives on the shared MediaItem, so the adapter and the delete
                    // handler read the same selection.
                    mediaItem.checked = !mediaItem.checked;
                    adapter.notifyDataSetChanged();
                } else {
                    openFile(mediaItem.path, position);
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MediaItem mediaItem = MediaItem.items.get(position);
                // The long-pressed item starts out checked, so a single long press followed by
                // Delete removes just that item.
                mediaItem.checked = true;
                selectMode = true;
                cancelButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no ordinary item click fires for the
                // same gesture.
                return true;
            }
        });

    }

    void openFile(String path, int position) {
        // The format is taken from the last dot of the full path and compared without regard to
        // case, so ".JPG" also opens the preview.
        String format = path.substring(path.lastIndexOf('.'), path.length());
        if (imageExtension.equalsIgnoreCase(format)) {
            Intent intent = new Intent(this, PhotoPreviewActivity.class);
            // The position is the item's index in the sorted MediaItem.items list as currently
            // shown.
            intent.putExtra("position", position);
            startActivity(intent);
        } else if (videoExtension.equalsIgnoreCase(format)) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("url", "file://" + path);
            startActivity(intent);
        }
    }

    /**
     * Returns the suffix from the last dot, dot included; for example "v1.MP4" gives ".MP4". A name
     * with no dot gives "".
     */
    public String getExtension(File path) {
        String name = path.getName();
        if (name.lastIndexOf('.') < 0)
            return "";
        return name.substring(name.lastIndexOf('.'), name.length());
    }

    public void loadFiles() {
        // The shared list is emptied first, so rows from the previous folder never mix with the
        // new one.
        MediaItem.items.clear();
        File[] files = new File(folderPath).listFiles();
        for (File file : files) {
            if (file.isFile()) {
                String format = getExtension(file);
                // Only files whose suffix matches the current tab's extension become rows;
                // directories and other files are skipped.
                if (format.equalsIgnoreCase(fileExtension)) {
                    MediaItem mediaItem = new MediaItem();
                    String size = null;
                    long length = file.length();
                    // Files under 1 MiB are shown in KB and larger ones in MB, with one decimal.
                    // For example, 2048 bytes gives "2.0KB" and 3145728 bytes gives "3.0MB".
                    if (length < 1048576)
                        size = String.format("%.1fKB", length / 1024f);
                    else
                        size = String.format("%.1fMB", length / 1048576f);
                    mediaItem.name = file.getName();
                    mediaItem.size = size;
                    mediaItem.path = file.getAbsolutePath();
                    // A video row makes the adapter show the play icon and the .thm thumbnail.
                    if (format.equalsIgnoreCase(imageExtension))
                        mediaItem.isVideo = false;
                    else if (format.equalsIgnoreCase(videoExtension))
                        mediaItem.isVideo = true;
                    MediaItem.items.add(mediaItem);
                }
            }
        }
        // Callers other than onCreate must notify the adapter after this returns.
        sortFiles();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnBack:
                // In select mode Back only leaves selection; a second press finishes the activity.
                if (selectMode)
                    exitSelectMode();
                else
                    finish();
                break;
            case R.id.tv_picture:
                showPictures();
                break;
            case R.id.tv_video:
                showVideos();
                break;
            case R.id.BtnCancel:
                exitSelectMode();
                break;
            case R.id.BtnDelete:
                if (selectMode) {
                    // The collected paths only decide whether anything is checked. The deletion
                    // itself walks MediaItem.items and reads the checked flags.
                    ArrayList<String> paths = getSelectedPaths();
                    if (paths.size() == 0) {
                        Toast.makeText(this, "Please select item", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new AlertDialog.Builder(this).setTitle("Delete these items ?")
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Any exception thrown inside the loop ends it early. The
                                        // reload below still runs, so the grid shows whatever
                                        // files remain.
                                        for (int i = 0; i < MediaItem.items.size(); i++) {
                                            MediaItem mediaItem = MediaItem.items.get(i);
                                            if (mediaItem.checked) {
                                                File f = new File(mediaItem.path);
                                                if (f.exists()) {
                                                    // Also remove the video's thumbnail file
                                                    f.delete();
                                                    if (getExtension(f).equalsIgnoreCase(videoExtension)) {
                                                        // The extension becomes ".thm", so
                                                        // "/d/v1.MP4" maps to "/d/v1.thm".
                                                        String thumbPath = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - 4) + ".thm";
                                                        File thumb = new File(thumbPath);
                                                        if (thumb.exists())
                                                            thumb.delete();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                    // The reload builds fresh, unchecked items from disk.
                                    // exitSelectMode then hides the buttons and notifies the
                                    // adapter.
                                    loadFiles();
                                    exitSelectMode();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();

                }
                break;
            case R.id.btn_select_all:
                if (selectMode) {
                    // The button alternates between checking every row and clearing every row. Its
                    // label switches between the select_all and inverse strings to match.
                    if (allSelected) {
                        allSelected = false;
                        for (MediaItem mediaItem : MediaItem.items) {
                            mediaItem.checked = false;
                        }
                        selectAllButton.setText(getString(R.string.select_all));
                        adapter.notifyDataSetChanged();
                    } else {
                        allSelected = true;
                        for (MediaItem mediaItem : MediaItem.items) {
                            mediaItem.checked = true;
                        }
                        selectAllButton.setText(getString(R.string.inverse));
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showVideos() {
        // The guard makes repeated taps or swipes on the already active tab do nothing, which
        // avoids a needless reload.
        if (!videoTab.isSelected()) {
            pictureTab.setSelected(false);
            videoTab.setSelected(true);
            fileExtension = videoExtension;
            folderPath = MyApplication.videoDir;
            loadFiles();
            adapter.notifyDataSetChanged();
            // The reload has already replaced every item, so any checks are gone. Only the mode
            // flag and the buttons need resetting here.
            if (selectMode) {
                selectMode = false;
                cancelButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                selectAllButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showPictures() {
        if (!pictureTab.isSelected()) {
            videoTab.setSelected(false);
            pictureTab.setSelected(true);
            fileExtension = imageExtension;
            folderPath = MyApplication.pictureDir;
            loadFiles();
            adapter.notifyDataSetChanged();
            if (selectMode) {
                selectMode = false;
                cancelButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                selectAllButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private ArrayList<String> getSelectedPaths() {
        // One list is reused across calls, so a returned list is cleared and refilled by the next
        // call.
        if (null == selectedPaths)
            selectedPaths = new ArrayList<String>();
        selectedPaths.clear();
        for (MediaItem mediaItem : MediaItem.items)
            if (mediaItem.checked)
                selectedPaths.add(mediaItem.path);
        return selectedPaths;
    }

    private void exitSelectMode() {
        selectMode = false;
        allSelected = false;
        selectAllButton.setText(getString(R.string.select_all));
        cancelButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        selectAllButton.setVisibility(View.INVISIBLE);
        // Clearing every flag keeps a later select mode from starting with stale checks.
        for (int i = 0; i < MediaItem.items.size(); i++)
            MediaItem.items.get(i).checked = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (selectMode)
            exitSelectMode();
        else
            super.onBackPressed();
    }

    /**
     * Adapter over the shared MediaItem.items list; position and item id are the same index.
     */
    public class GridAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return MediaItem.items.size();
        }

        @Override
        public final Object getItem(final int position) {
            return MediaItem.items.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            MediaItem mediaItem = MediaItem.items.get(position);
            // Views are recycled, so every branch below sets each child's image and visibility
            // explicitly rather than relying on a fresh layout.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.browse_grid_item, null, false);
            ImageView icon = convertView.findViewById(R.id.ImgThumb);
            ImageView whiteImg = convertView.findViewById(R.id.iv_selected_back);
            ImageView selected = convertView.findViewById(R.id.iv_selected);
            ImageView play = convertView.findViewById(R.id.iv_play);
            ((TextView) convertView.findViewById(R.id.Name)).setText(mediaItem.name);
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(mediaItem.size);
            if (mediaItem.isVideo) {
                play.setVisibility(View.VISIBLE);
                // Dropping the last four characters assumes a four-character suffix; "/d/v1.mp4"
                // maps to "/d/v1.thm". A missing or unreadable thumbnail falls back to the
                // videothumb drawable.
                String thumbPath = mediaItem.path.substring(0, mediaItem.path.length() - 4) + ".thm";
                Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                } else {
                    icon.setImageResource(R.drawable.videothumb);
                }
            } else {
                // Images are decoded by MediaUtils.decodeThumbnail with 108 and 87 as arguments.
                // Nothing is cached, so a row is decoded again each time it is bound.
                Bitmap d = MediaUtils.decodeThumbnail(mediaItem.path, 108, 87);
                play.setVisibility(View.GONE);
                if (d != null)
                    icon.setImageBitmap(d);
                else {
                    icon.setImageResource(R.drawable.videothumb);
                }
            }
            // The white backing appears on every row in select mode. The check mark appears only
            // on checked rows.
            if (selectMode)
                whiteImg.setVisibility(View.VISIBLE);
            else
                whiteImg.setVisibility(View.INVISIBLE);
            if (selectMode && mediaItem.checked)
                selected.setVisibility(View.VISIBLE);
            else
                selected.setVisibility(View.INVISIBLE);
            convertView.setTag(mediaItem);
            return convertView;
        }
    }

    /**
     * Touch coordinates kept between ACTION_DOWN and ACTION_UP by the grid's swipe listener.
     */
    float downX = 0, upX = 0;
    float downY = 0, upY = 0;
}
