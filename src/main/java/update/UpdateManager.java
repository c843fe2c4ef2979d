/*
 * Lets subclasses run one update at a time; they supply the task, events, progress values and
 * listener callbacks. A non-null progress, guarded by the static lock, marks an update as running.
 * startUpdate sets it before creating and executing the task, and onTaskEnded clears it, so every
 * path that ends a task must reach onTaskEnded or no later update can start. Tasks report back
 * through the notify methods, which pass each notification to registered listeners through the
 * abstract on* hooks.
 */
package update;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.Log;

import util.ListenerRegistry;
import util.PermissionChecks;
import util.ProductIds;

import exceptions.InvalidProductException;
import exceptions.MissingPermissionException;

import java.util.Objects;

/**
 * A generic base class that allows implementing {@link UpdateTask} manager
 * classes in a generic way.
 * <p>
 * {@link #onTaskEnded()} should be called when an update task ends.
 */
abstract public class UpdateManager<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version>
{
	/**
	 * Static, so all manager instances of every subclass share one lock, even though each instance
	 * keeps its own progress.
	 */
	public static final Object lock = new Object();

	public final ListenerRegistry<Listener> listeners = ListenerRegistry.create();
	/**
	 * Holds the most recently created task; onTaskEnded leaves it set, and only startUpdate's
	 * failure paths reset it to null.
	 */
	public UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> task = null;
	/**
	 * A non-null value means an update is running; startUpdate checks it as its busy flag.
	 */
	public Progress progress;

	/**
	 * Stops the {@link UpdateTask} running on behalf of this object.
	 */
	public final void cancel()
	{
		// Reads the field once, so a reset to null between the check and the call cannot cause a
		// NullPointerException.
		final UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version> currentTask = task;
		if (currentTask != null)
		{
			currentTask.cancel();
		}
	}

	/**
	 * Should be called when an {@link UpdateTask} stops.
	 */
	public final void onTaskEnded()
	{
		// Clearing progress is what lets the next startUpdate proceed.
		synchronized (lock)
		{
			progress = null;
		}
		Log.i("Ended");
	}

	/**
	 * Returns the latest progress. If an {@link UpdateTask} failed, the result
	 * is unspecified.
	 */
	public final Progress getProgress()
	{
		synchronized (lock)
		{
			return progress;
		}
	}

	public final void notifyPermissionMissing(final String permission)
	{
		listeners.notifyListeners(new ListenerRegistry.Notification<Listener>()
		{
			@Override
			public void doRun(final Listener listener)
			{
				onPermissionMissing(listener, permission);
			}
		});
	}

	public final void notifyResult(final Result result, final Event event)
	{
		listeners.notifyListeners(new ListenerRegistry.Notification<Listener>()
		{
			@Override
			public void doRun(final Listener listener)
			{
				onResult(listener, result, event);
			}
		});
	}

	public final void notifyProgress(final Progress progress, final Event event)
	{
		synchronized (lock)
		{
			// Set under the lock so it cannot race with startUpdate's busy check or onTaskEnded's
			// reset.
			this.progress = progress;
			listeners.notifyListeners(new ListenerRegistry.Notification<Listener>()
			{
				@Override
				public void doRun(final Listener listener)
				{
					onProgress(listener, event);
				}
			});
		}
	}

	public final void notifyStart(final Event event)
	{
		listeners.notifyListeners(new ListenerRegistry.Notification<Listener>()
		{
			@Override
			public void doRun(final Listener listener)
			{
				onStart(listener, event);
			}
		});
	}

	/**
	 * Registers an object that can receive update progress information.
	 *
	 * @param listener is notified of starts and stops of updates. Must not be
	 *        null.
	 *
	 * @exception NullPointerException if listener is null
	 */
	public final void addListener(final Listener listener)
	{
		Objects.requireNonNull(listener, "listener cannot be null");

		listeners.add(listener);
	}

	/**
	 * Starts an update. If this object already runs an update, does not start a
	 * new update.
	 * <p>
	 * This method calls
	 * {@link #startUpdate(Context, String, Object, Object, int, Handler)}
	 * with the given product ID, {@link #getLocalContent(Context)}'s local
	 * content, the default HTTP read/write buffer size, and a {@link Handler}
	 * for the main thread on which the listeners are called back.
	 *
	 * @param context is used to access the local user interface.
	 * @param tag is an arbitrary, application-specific object.
	 *
	 * @return true if the update was triggered.
	 *
	 * @exception MissingPermissionException if the application lacks
	 *            permissions to access the Internet, or to read the phone
	 *            state.
	 * @exception NullPointerException if {@code context} is null.
	 */
	public final boolean start(final Context context, final String productId, final Object tag)
	{
		final LocalContentRepresentation localContent = getLocalContent(context);
		// Defaults are a 1024-byte download buffer and listener callbacks posted to the main
		// thread.
		final int bufferSize = 1024;
		final Handler handler = new Handler(Looper.getMainLooper());
		return startUpdate(context, productId, tag, localContent, bufferSize, handler);
	}


	/**
	 * Starts an update with explicit parameters.
	 * {@link #start(Context, String, Object)} calls this method with default
	 * values.
	 *
	 * @see #start(Context, String, Object)
	 *
	 * @param context is used to access the local user interface.
	 * @param tag is an arbitrary, application-specific object.
	 * @param localContent is the local content description needed to start an
	 *	    update.
	 * @param httpDownloadBufferSize is the size of the buffer to use for
	 *        reading from and writing to streams during HTTP downloads.
	 * @param handlerForListeners is a {@link Handler} providing access to the
	 *        thread on which to call the listener callbacks.
	 *
	 * @return true if the update was triggered.
	 *
	 * @exception IllegalArgumentException if {@code httpDownloadBufferSize <= 0}
	 * @exception MissingPermissionException if the application lacks
	 *            permissions to access the Internet, or to read the phone
	 *            state.
	 * @exception NullPointerException if {@code context} is null.
	 */
	public final boolean startUpdate(final Context context,
		final String productId, final Object tag,
		final LocalContentRepresentation localContent,
		final int httpDownloadBufferSize, final Handler handlerForListeners)
	{
		// Argument checks run before any permission check, so bad arguments fail even when
		// permissions are also missing.
		Objects.requireNonNull(context, "context cannot be null");
		Objects.requireNonNull(productId, "productId cannot be null");
		Objects.requireNonNull(localContent, "localContentRepresentation cannot be null");
		if (httpDownloadBufferSize <= 0)
		{
			throw new IllegalArgumentException("httpDownloadBufferSize size cannot be " + httpDownloadBufferSize);
		}
		Objects.requireNonNull(handlerForListeners, "handlerForListeners cannot be null");

		// A missing Internet permission always throws, whatever the API level.
		if (!PermissionChecks.hasPermission(context, Manifest.permission.INTERNET))
		{
			throw new MissingPermissionException(Manifest.permission.INTERNET);
		}

		// On API 23+, report the missing permission to the listeners instead of throwing
		if (!PermissionChecks.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
		{
			// Below API 23 a missing permission is a setup error and throws. From API 23 on it can
			// be missing at runtime, so listeners get onPermissionMissing and then a failure
			// result, and no task starts.
			if (Build.VERSION.SDK_INT < 23)
			{
				throw new MissingPermissionException(Manifest.permission.READ_PHONE_STATE);
			}
			notifyPermissionMissing(Manifest.permission.READ_PHONE_STATE);
			notifyResult(getFailureResult(), createEvent(tag));
			return false;
		}

		// Checked only after the permission checks, so on API 23+ an invalid ID combined with
		// missing phone-state permission returns false instead of throwing.
		if (!ProductIds.isValid(productId))
		{
			throw new InvalidProductException(productId);
		}

		// The busy check, the progress assignment and the task start all happen under the lock, so
		// two concurrent calls cannot both start a task.
		synchronized (lock)
		{
			// Update in progress?
			if (progress != null)
			{
				Log.i("Not started because another update is already running");
				return false;
			}
			// Marks the update as running before the task exists; both failure paths below call
			// onTaskEnded to clear it again.
			progress = createInitialProgress();

			Log.i("Started");
			try
			{
				task = createTask(context, handlerForListeners, productId, tag,
						localContent);
			}
			catch (final Exception exception)
			{
				Log.e("Could not create task", exception);
				task = null;
				onTaskEnded();
				return false;
			}
			try
			{
				// The buffer size is passed as the task's only parameter, and doInBackground reads
				// it from there.
				task.execute(httpDownloadBufferSize);
			}
			catch (final Exception exception)
			{
				Log.e("Could not execute task", exception);
				try
				{
					// Cancellation is attempted in case execute got partway; a failure here is
					// only logged, so the reset below still runs.
					task.cancel();
				}
				catch (final Exception exception2)
				{
					Log.e("Could not cancel task", exception2);
				}
				task = null;
				onTaskEnded();
				return false;
			}
		}
		// True only means the task was started, not that the update succeeded; the outcome arrives
		// later through notifyResult.
		return true;
	}

	/**
	 * Stops sending update progress information to a listener.
	 *
	 * @param listener is the listener whose notifications are to cease. Must
	 *        not be null.
	 *
	 * @exception NullPointerException if listener is null.
	 */
	public final void removeListener(final Listener listener)
	{
		Objects.requireNonNull(listener, "listener cannot be null");

		listeners.remove(listener);
	}

	// -- abstract methods

	/**
	 * Determines the application status.
	 */
	abstract public LocalContentRepresentation getLocalContent(final Context context);

	/**
	 * Should return a result object indicating a failure.
	 */
	abstract public Result getFailureResult();

	/**
	 * Should return an object indicating 0% progress.
	 */
	abstract public Progress createInitialProgress();

	/**
	 * Creates the {@link UpdateTask} that performs the update.
	 *
	 * @param context is used to access user interface elements.
	 * @param productId is the product ID of the product being updated.
	 * @param tag is an arbitrary, application-specific object.
	 *
	 * @return the {@link UpdateTask} to execute.
	 */
	abstract public UpdateTask<Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version>
		createTask(final Context context,
			final Handler handlerForListeners, final String productId,
			final Object tag, final LocalContentRepresentation localContent);

	/**
	 * In this class it is called only for the failure reported when phone-state permission is
	 * missing.
	 */
	abstract public Event createEvent(final Object tag);

	abstract public void onPermissionMissing(final Listener listener, final String permission);

	/**
	 * Called for each listener with the final outcome, including the failure reported when no task
	 * was started.
	 */
	abstract public void onResult(final Listener listener, final Result result,
		final Event event);

	/**
	 * Receives only the event; a listener can read the value through getProgress, which
	 * notifyProgress has already updated.
	 */
	abstract public void onProgress(final Listener listener, final Event event);

	abstract public void onStart(final Listener listener, final Event event);
}
