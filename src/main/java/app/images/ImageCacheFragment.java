/*
 * Keeps an object across activity recreation: because the instance is retained, the same fragment
 * and its retainedObject survive a configuration change such as a rotation.
 */
package app.images;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A view-less fragment retained across configuration changes, holding the image cache. */
public final class ImageCacheFragment extends Fragment {
    public Object retainedObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
