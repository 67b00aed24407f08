// Stand-in for the photo picker library's screen: the system image picker, answering with cached copies' paths.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoPickerActivity extends Activity {
    private static final int PICK_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        // Each open deletes the copies from the previous pick, so paths returned earlier stop
        // existing, whereas the library's picker returns the photos' own paths and deletes
        // nothing.
        File[] old = getPhotoDir().listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getMaxCount() > 1);
        if (!getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false)) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/bmp"});
        }
        try {
            startActivityForResult(intent, PICK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (clip == null && data.getData() != null) {
                uris.add(data.getData());
            }
            ArrayList<String> paths = new ArrayList<>();
            // Extra picks beyond the maximum are silently dropped here, whereas the library's own
            // grid stops the user selecting more than the maximum.
            for (int i = 0; i < uris.size() && paths.size() < getMaxCount(); i++) {
                File file = copy(uris.get(i), new File(getPhotoDir(), "photo_" + i));
                if (file != null) {
                    paths.add(file.getAbsolutePath());
                }
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, paths));
        }
        finish();
    }

    private int getMaxCount() {
        return getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
    }

    private File getPhotoDir() {
        File dir = new File(getCacheDir(), "photopicker");
        dir.mkdirs();
        return dir;
    }

    private File copy(Uri uri, File file) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return file;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
