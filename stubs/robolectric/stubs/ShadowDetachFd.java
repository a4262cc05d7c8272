/*
 * Detached descriptors pile up in a static list that nothing empties, so every returned fd stays
 * open.
 */
package stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the host (Robolectric lacks it): ParcelFileDescriptor.detachFd, which on Android
 * hands the raw fd over to its new owner. Robolectric's own detachFd gives no fd; this one returns
 * the real OS fd of the file Robolectric opened and keeps its descriptor reachable, so that the
 * JVM's cleaner never closes it: the new owner (the engine) closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {

	private static final List<FileDescriptor> handedOver = new ArrayList<>();

	@Implementation
	protected int detachFd() {
		synchronized (handedOver) {
			handedOver.add(getFileDescriptor());
		}
		return getFd();
	}
}
