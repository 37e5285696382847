/*
 * Keeps undo and redo history for an owner object and persists it to a ".his" file named after a
 * random session id. While the document is started, addChange collects actions in changeLog.
 * resetAndStop then reverts their recorded entries, drops the redo tail, replays the actions under
 * one strictly increasing stamp and appends them to history. undoStep and redoStep walk groups of
 * actions that share a stamp, using shortValues to know how many pixelBuffer entries each action
 * owns. Start, undo, redo, load and save progress all live in bits of flags, which the methods set
 * and test in a fixed order; the listener is held weakly.
 */
package com.ixrerel.Shared;

import app.core.Attachable;
import app.core.GenericArray;
import app.core.MutableArray;
import app.core.ReflectBase;
import app.core.StateStore;
import app.core.ErrorInfo;
import app.view.AppSession;
import com.ixrerel.Shared.Tasks.StaleFileRemover;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Random;

public class HistoryDocument extends ReflectBase
{
	/**
	 * Shared source of the random ints that getSessionId turns into session ids.
	 */
	private final static Random random = new Random();
	/**
	 * Looked up once so that runResume can re-run resumeStart through ReflectBase.invokeMethod
	 * when a nested call arrived during its listener check.
	 */
	public final static Method resumeStartMethod = ReflectBase.findMethod(HistoryDocument.class, "resumeStart", new Class[0]);
	/**
	 * Bit set read across the class: bit 0 started, bit 1 active, bits 2 and 3 undo and redo under
	 * way, bit 14 pending changes, bit 16 version tracking, bits 18 to 23 history file write, load
	 * and restore progress, bit 25 a stored stamp for the next snapshot.
	 */
	protected int flags;

	public interface DocumentListener
	{
		void onStarted(HistoryDocument doc);
		boolean shouldApply(HistoryDocument doc);
		void onAttached(HistoryDocument doc);
		void onDetached(HistoryDocument doc);
		void onHistoryLoaded(HistoryDocument doc);
	}

	Object owner;
	Object pendingOwner;
	/**
	 * Stamp handed to actions through getStamp; the undo, redo and snapshot loops set it before
	 * each callback, so the action sees its group's stamp.
	 */
	public long currentStamp;
	private WeakReference<DocumentListener> listenerRef;
	/**
	 * Last stamp given out; snapshotPending raises clock stamps above it so that successive groups
	 * get distinct stamps.
	 */
	long lastStamp = Long.MIN_VALUE;
	VersionStamp version;
	String sessionId;
	/**
	 * count is how many actions are applied and count2 how many pixelBuffer entries are applied;
	 * extraCount and extraTotal count the actions whose isUndoable is false on the applied and
	 * unapplied sides, and canUndo and canRedo test them.
	 */
	public ArrayAccumulator history;
	public GenericArray<SCHistorySnapshot> snapshots;
	/**
	 * Actions gathered since the last start; startHistory empties it into history.
	 */
	IndexedBuffer changeLog;
	/**
	 * Applied position restored by restoreState; didLoadHistory uses it when version tracking is
	 * off, and it stays -1 until restored.
	 */
	int historyIndex = -1;

	public static Dependable sharedInstance;

	/**
	 * Bits 5 and 7 make the first runResume mark the document active and notify onStarted; bit 16
	 * turns on version tracking, which attach drops for owners that are not Contracts.Versioned.
	 */
	public HistoryDocument()
	{
		flags |= 1 << 5;
		flags |= 1 << 7;
		flags |= 1 << 4;
		flags |= 1 << 16;
	}

	public HistoryDocument attach(ReflectBase owner)
	{
		setOwner(owner);
	
		// Version tracking stays on only for versioned owners, whose stamp then seeds version.
		if ((flags & (1 << 16)) != 0)
		{
			if (owner instanceof Contracts.Versioned)
			{
				updateVersionFromOwner();
			}
			else
			{
				flags &= ~(1 << 16);
			}
		}
		return this;
	}

	public boolean supportsHistory()
	{
		return true;
	}

	/**
	 * Copies the owner's stamp into version through toStamp; a null stamp leaves version
	 * unchanged.
	 */
	protected void updateVersionFromOwner()
	{
		Object owner = getOwner();
	
		if (owner instanceof Contracts.Versioned)
		{
			if (owner instanceof Contracts.Ready)
			{
			}
			VersionStamp info = ((Contracts.Versioned)owner).getStamp();
		
			if (info != null)
			{
				version = info.toStamp();
			}
		}
	}

	public VersionStamp getVersion()
	{
		return version;
	}

	/**
	 * Writes the session id and, when version tracking is off, the applied action count, then lets
	 * prepareHistoryFile decide whether the file must be written. With tracking on, didLoadHistory
	 * finds the position by version instead.
	 */
	public void saveState(StateStore state)
	{
		if (supportsHistory())
		{
			state.setValue(getSessionId(), "sessionId");
			if ((flags & 65536) == 0 && this.history != null)
			{
				state.setInt(this.history.count, "historyIndex");
			}
			prepareHistoryFile();
		}
	}

	/**
	 * Creates the id lazily as the hex of a random int, so it stays the same until setSessionId
	 * replaces it; 255 gives "ff", and a negative int gives eight digits.
	 */
	public final String getSessionId()
	{
		if (sessionId == null)
		{
			sessionId = Integer.toHexString(random.nextInt());
		}
		return sessionId;
	}

	public final void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * A string session id marks the document as restored (bit 22), which saveHistoryFile requires
	 * before it loads the file. requestHistoryLoad runs whether or not an id was found.
	 */
	public void restoreState(StateStore state)
	{
		if (supportsHistory())
		{
			Object value = state.getValue("sessionId");
			String str;
			str = (value instanceof String) ? (String)value : null;

			if (str != null)
			{
				setSessionId(str);
				if ((flags & 65536) == 0)
				{
					historyIndex = state.getInt("historyIndex");
				}
				flags |= 1 << 22;
			}
		}
		requestHistoryLoad();
	}

	/**
	 * Ignores the action and returns currentStamp, which the surrounding loop set for it.
	 */
	public long getStamp(BaseAction object)
	{
		return currentStamp;
	}

	/**
	 * Has the app session set up storage when no shared instance exists yet, and returns whatever
	 * the field holds after that call.
	 */
	public static Dependable getInstance()
	{
		if (sharedInstance == null)
		{
		    AppSession.getInstance().initStorage();
		}
		return sharedInstance;
	}

	/**
	 * Joins the session id, stamp number, stamp timestamp in uppercase hex and the name; session
	 * "ff", number 3, timestamp 255, name "a" and ext "png" give "ff_3_FF_a.png".
	 */
	public ContentLocation buildFileRef(VersionStamp stamp, String name, String ext)
	{
		name = (ext != null) ? name + "." + ext : name;
		return new VersionedFile(getInstance(), String.format("%s_%d_%X_%s", getSessionId(), stamp.getNumber(), stamp.getTimestamp(), name));
	}

	/**
	 * With hasStored, bit 25 makes the next snapshotPending reuse this value instead of reading
	 * the clock.
	 */
	public void setStamp(long value, boolean hasStored)
	{
		if (hasStored)
		{
			this.flags |= (1 << 25);
		}
		lastStamp = value;
	}

	public void markLoadPending(Dependable storage)
	{
		flags |= 1 << 13;
	}

	public void ensureStarted()
	{
		// Bit 0 makes onStart run once per start; addChange records nothing while the bit is
		// clear.
		if ((flags & 1) == 0)
		{
			onStart();
			flags |= 1;
		}
	}

	public void onStart()
	{
	}

	public void ensureStopped()
	{
		// Clears the started bit before listeners hear onDetached, then drops the undo and redo
		// bits that the IfIdle methods set.
		if ((flags & 1) != 0)
		{
			flags &= ~1;
			stopAll();
			flags &= ~(4 | 8);
		}
	}

	public void resetAndStart()
	{
		// Drops any stored stamp so that the next snapshot takes a clock stamp.
		flags &= ~(1 << 25);
		if ((flags & 1) == 0)
		{
			ensureStarted();
		}
	}

	public void stopAll()
	{
		notifyDetached();
	}

	/**
	 * Cancels every applied pixelBuffer entry, newest first, down to index 0.
	 */
	public void rollbackAll()
	{
		if (history != null)
		{
			MutableArray<BaseAction> pixels;
			pixels = (MutableArray<BaseAction>)history.pixelBuffer;
		
			if (pixels != null)
			{
				int a = history.count2;
				while (a > 0)
				{
					BaseAction obj = pixels.get(--a);
					obj.onCancel(this);
				}
			}
		}
	}

	/**
	 * Cancels the actions past count, the ones redo would reapply, newest first.
	 */
	public void cancelRedoable()
	{
		if (history != null && history.actions != null)
		{
			MutableArray<BaseAction> actions = (MutableArray<BaseAction>)history.actions;
			int index = actions.size();
			while (index > history.count)
			{
				index--;
				actions.get(index).onCancel(this);
			}
		}
	}

	public void applyChange(BaseAction object)
	{
		// Clears bit 24, which canSkip sets, before the action prepares itself.
		flags &= ~(1 << 24);
		object.onPrepare(this);
	}

	public void removeChange(BaseAction op)
	{
		// Outside a redo the action is indexed into changeLog; during a redo it is removed from
		// history's index.
		if ((flags & (1 << 3)) == 0)
		{
			changeLog.addToIndex(op);
		}
		else
		{
			history.removeFromIndex(op);
		}
	}

	public void addChange(BaseAction op)
	{
		// Records only while started; bit 14 marks pending changes, which checkVersion and isDirty
		// read.
		if ((flags & (1 << 0)) != 0)
		{
			flags |= 1 << 14;
		
			if (changeLog == null)
			{
				changeLog = new IndexedBuffer();
			}
			changeLog.addItem(op);
		}
	}

	public void checkVersion(BaseAction object)
	{
		// Skipped during an undo, with version tracking off, or while changes are pending. When
		// the owner's stamp is empty or its timestamp differs from the action's stamp, a version
		// action is recorded and the owner gets the stamp as its duration.
		if ((flags & (1 << 2)) == 0)
		{
			if ((flags & (1 << 16)) != 0)
			{
				if ((flags & (1 << 14)) == 0)
				{
					Object owner = getOwner();
					if (owner instanceof Contracts.Versioned)
					{
						long stamp = this.getStamp(object);
						VersionStamp ref = ((Contracts.Versioned)owner).getStamp();
		
						if (VersionStamp.isEmpty(ref) || ref.getTimestamp() != stamp)
						{
							SCVersionAction.recordVersion(this);
							((Contracts.Versioned)getOwnerObject()).setDuration(stamp);
						}
					}
				}
			}
		}
	}

	public void undoStep()
	{
		// Undoes one step and clears bit 2, which callers set first. A step starts at the newest
		// applied action and takes every leading action whose isUndoable is true, then a run of
		// actions whose isUndoable is false that share one stamp. Example, newest first: A
		// undoable, B and C not with stamp 5, D not with stamp 4; the step undoes A, B and C and
		// stops at D, so a is 2, extraCount drops by 2 and extraTotal rises by 2.
		if ((flags & (1 << 2)) != 0)
		{
			if ( history.count != 0 )
			{
				int index = history.count - 1;
				BaseAction first = history.actions.get(index);
				long stamp = history.timestamps[index];
			
				boolean ok = first.isUndoable(this);
				boolean match = ok;
				int a = 0;
			
				do
				{
					this.currentStamp = stamp;
					first.onStart(this);
					// Counts only actions whose isUndoable is false, the same way canUndo and
					// canRedo count steps.
					if (!ok) a++;
		
					// The action owns the top shortValues[index] applied entries; they are
					// prepared newest first while count2 falls.
					int count = history.shortValues[index];
					while (--count >= 0)
					{
						history.count2--;
						history.pixelBuffer.get(history.count2).onPrepare(this);
					}
					history.count--;
					if (history.count == 0)
					{
						break;
					}
		
					index = history.count - 1;
					first = history.actions.get(index);
				
					long next = history.timestamps[index];
					ok = first.isUndoable(this);
					if (match)
					{
						match = ok;
					}
					else if (ok || next != stamp)
					{
						break;
					}
					stamp = next;
				}
				while (true);
				history.extraCount -= a;
				history.extraTotal += a;
				flags &= ~(1 << 2);
			}
			else
			{
				// With nothing applied, the history is cleared instead.
				history.clear();
				flags &= ~(1 << 2);
			}
		}
	}

	public void redoStep()
	{
		// Redoes one step forward from count, grouped the same way as undoStep, and clears bit 3.
		// Callers must keep count below the action count, because actions.get(count) is read
		// first.
		if ((flags & (1 << 3)) != 0)
		{
			int total = this.history != null ? this.history.actions.size() : 0;
			int index = history.count;
			BaseAction first = history.actions.get(index);
			long stamp = history.timestamps[index];
		
			boolean ok = first.isUndoable(this);
			boolean match = ok;
			int a = 0;
		
			do
			{
				this.currentStamp = stamp;
				int base = history.count2;
		
				this.applyChange(first);
				if (!ok) a++;
	
				// count2 is set from the stored entry count of the action, not from what
				// applyChange produced.
				history.count2 = base + history.shortValues[index];
				history.count++;
	
				if (history.count == total)
				{
					break;
				}
	
				index = history.count;
				first = history.actions.get(index);
			
				long next = history.timestamps[index];
				ok = first.isUndoable(this);
				if (match)
				{
					match = ok;
				}
				else if (ok || next != stamp)
				{
					break;
				}
				stamp = next;
			}
			while (true);
			history.extraCount += a;
			history.extraTotal -= a;
			flags &= ~(1 << 3);
		}
	}

	/**
	 * Walks the undo and redo groups and truncates the history at the first group
	 * holding an action that is no longer valid.
	 */
	public boolean validateHistory()
	{
		if (history != null)
		{
			// Undo side: walks groups downward as undoStep would, without changing any count,
			// checking that each owned pixelBuffer entry canStart; done adds up the counted
			// actions until it reaches extraCount.
			int index = history.size();
			int pending = history.count2;
			int undoable = history.extraCount;
			int done = 0;
			while (done < undoable)
			{
				int position = index - 1;
				BaseAction action = history.actions.get(position);
				long stamp = history.timestamps[position];
				boolean ok = action.isUndoable(this);
				int skipped = 0;
				boolean valid = true;
				int cursor = index;
				boolean match = ok;
				while (true)
				{
					currentStamp = stamp;
					if (!ok)
					{
						skipped++;
					}
					short count = history.shortValues[position];
					for (int i = 0; i < count; i++)
					{
						pending--;
						if (valid && !history.pixelBuffer.get(pending).canStart(this))
						{
							valid = false;
						}
					}
					cursor--;
					if (cursor == 0)
					{
						break;
					}
					position = cursor - 1;
					BaseAction next = history.actions.get(position);
					long nextStamp = history.timestamps[position];
					ok = next.isUndoable(this);
					if (match)
					{
						if (!ok)
						{
							match = false;
						}
					}
					else if (ok || nextStamp != stamp)
					{
						break;
					}
					stamp = nextStamp;
				}
				if (!valid)
				{
					// The first failing group cuts the history here: index is its upper action
					// bound, pending the entry position after walking it, and done the steps
					// before it. The file is then marked for rewrite.
					history.setBounds(index, pending, done);
					markHistoryDirty();
					break;
				}
				done += skipped;
				index = cursor;
			}
		}

		if (history != null)
		{
			// Redo side: walks groups upward from the applied position, checking each action with
			// canStart and adding its entry count to pending.
			int total = history != null ? history.actions.size() : 0;
			int index = history.size();
			int pending = history.count2;
			int redoable = history.extraTotal;
			int done = 0;
			while (done < redoable)
			{
				BaseAction action = history.actions.get(index);
				long stamp = history.timestamps[index];
				boolean match = action.isUndoable(this);
				int skipped = 0;
				int current = index;
				int cursor = index;
				boolean ok = match;
				boolean valid = true;
				while (true)
				{
					currentStamp = stamp;
					if (valid && !action.canStart(this))
					{
						valid = false;
					}
					if (!ok)
					{
						skipped++;
					}
					pending += history.shortValues[current];
					if (++cursor == total)
					{
						break;
					}
					action = history.actions.get(cursor);
					long nextStamp = history.timestamps[cursor];
					ok = action.isUndoable(this);
					if (match)
					{
						if (!ok)
						{
							match = false;
						}
					}
					else if (ok || nextStamp != stamp)
					{
						break;
					}
					stamp = nextStamp;
					current = cursor;
				}
				if (!valid)
				{
					history.setBoundsAndExtra(index, pending, done);
					markHistoryDirty();
					return true;
				}
				done += skipped;
				index = cursor;
			}
		}
		// Returns true whether or not the history was cut.
		return true;
	}

	public void undoIfIdle()
	{
		// Runs one undo step only when the document is not started, not busy and canUndo holds;
		// bit 2 is set because undoStep does nothing without it, and ensureStopped clears it
		// again.
		if ((flags & 1) == 0 && (flags & (4 | 8)) == 0 && canUndo())
		{
			ensureStarted();
			flags |= 4;
			if (history.count > 0)
			{
				undoStep();
				flags |= 4;
				ensureStopped();
			}
		}
	}

	public void redoIfIdle()
	{
		if ((flags & 1) == 0 && (flags & (4 | 8)) == 0 && canRedo())
		{
			ensureStarted();
			flags |= 8;
			if (history.actions != null)
			{
				if (history.count < history.actions.size())
				{
					redoStep();
					flags |= 8;
					ensureStopped();
				}
			}
		}
	}

	public void redoTo(int index)
	{
		// Repeats redo steps until count equals index or nothing is left to redo, setting bit 3
		// before each pass because redoStep clears it. A step can cover several actions, so an
		// index inside a group is passed and redo goes on until canRedo is false.
		if ((flags & 1) == 0 && (flags & (4 | 8)) == 0 && canRedo())
		{
			ensureStarted();
			flags |= 8;
			if (history.actions != null)
			{
				if (history.count < history.actions.size())
				{
					do
					{
						flags |= 8;
						redoStep();
					}
					while (history.count != index && canRedo());
					
					flags |= 8;
					ensureStopped();
				}
			}
		}
	}

	public void undoAllIfIdle()
	{
		// Same pattern as undoIfIdle, repeating steps until canUndo is false.
		if ((flags & 1) == 0 && (flags & (4 | 8)) == 0 && canUndo())
		{
			ensureStarted();
			flags |= 4;
			if (history.count > 0)
			{
				do
				{
					flags |= 4;
					
					undoStep();
				}
				while (canUndo());
				flags |= 4;
				ensureStopped();
			}
		}
	}

	public void redoAllIfIdle()
	{
		if ((flags & 1) == 0 && (flags & (4 | 8)) == 0 && canRedo())
		{
			ensureStarted();
			flags |= 8;
			if (history.actions != null)
			{
				if (history.count < history.actions.size())
				{
					do
					{
						flags |= 8;
						
						redoStep();
					}
					while (canRedo());
					flags |= 8;
					ensureStopped();
				}
			}
		}
	}

	public boolean shouldResume()
	{
		return true;
	}

	public boolean applyAndRestart(BaseAction op)
	{
		// Starts fresh, records op, then snapshots and commits it through resetAndStop.
		resetAndStart();
		addChange(op);
		resetAndStop();
		return true;
	}

	protected void onReset()
	{
	}

	private void resetChanges(boolean stop)
	{
		// Order matters: recorded entries are reverted first, and the redo tail is dropped before
		// the new group is appended. snapshotPending then replays the actions so that their
		// entries and stamp are recorded afresh before startHistory moves them into history.
		// Nothing happens here when no change is pending.
		if (this.getPendingList() != null)
		{
			this.flushPending();
			this.flags &= ~(1 << 14);
			this.commitHistory();
			this.snapshotPending();
			this.startHistory();
		}
	
		if (stop)
		{
			ensureStopped();
		}
	}

	public void clearPendingAndStop(boolean stop)
	{
		// Discards pending work by reverting recorded entries and emptying changeLog, without
		// adding anything to history.
		if ( changeLog != null )
		{
			flushPending();
			changeLog.clear();
		}
		flags &= ~(1 << 14);
		if (stop)
		{
			ensureStopped();
		}
	}

	public void resetAndStop()
	{
		resetChanges(true);
	}

	public void clearAndStop()
	{
		clearPendingAndStop(true);
	}

	public void flushPending()
	{
		// Reverts recorded entries newest first with bit 2 set, so isUndoing reports true to the
		// callbacks.
		if (changeLog != null && changeLog.count2 > 0)
		{
			flags |= 4;
			int index = changeLog.count2;
			while (index > 0)
			{
				index--;
				changeLog.pixelBuffer.get(index).onPrepare(this);
			}
			changeLog.count2 = 0;
			flags &= ~4;
		}
	}

	public void snapshotPending()
	{
		// Replays each pending action under one stamp, so undo and redo treat them as one group,
		// and stores per action how many entries applyChange added. count2 is zeroed first so that
		// the counts start from an empty buffer.
		GenericArray<BaseAction> pending = getPendingList();
		if (pending != null)
		{
			changeLog.count2 = 0;
			long stamp;
			if ((flags & (1 << 25)) != 0)
			{
				flags &= ~(1 << 25);
				stamp = this.lastStamp;
			}
			else
			{
				stamp = VersionStamp.now();
				// stamps must grow strictly
				if (stamp <= this.lastStamp)
				{
					// For lastStamp 1000 and a clock reading of 1000, the stamp becomes 1001.
					stamp = this.lastStamp + 1L;
				}
				this.lastStamp = stamp;
			}
			int index = 0;
			for (BaseAction action : pending)
			{
				int start = changeLog.count2;
				changeLog.timestamps[index] = stamp;
				currentStamp = stamp;
				applyChange(action);
				int added = changeLog.count2 - start;
				changeLog.shortValues[index] = (short) added;
				index++;
			}
		}
	}

	public void startHistory()
	{
		if (history == null)
		{
			history = new ArrayAccumulator();
		}
		flags &= ~(1 << 17);
		// Bit 18 marks the history file for rewrite; prepareHistoryFile reads it.
		flags |= 1 << 18;
		history.addIndexed(changeLog);
		changeLog.clear();
	}

	public void commitHistory()
	{
		// Drops what redo could reach: snapshots beyond the applied size after leave, actions past
		// count after onFinish, and pixelBuffer entries past count2. extraTotal becomes 0, so
		// canRedo turns false.
		flags &= ~(1 << 13);
		if (this.snapshots != null)
		{
			GenericArray<SCHistorySnapshot> snaps;
			snaps = this.snapshots;
			MutableArray<SCHistorySnapshot> mutable = (MutableArray<SCHistorySnapshot>)snaps;
			int limit;
			limit = history != null ? history.size() : 0;
			int count = mutable.size();
			while (count > 0)
			{
				SCHistorySnapshot snap = mutable.get(--count);
				if (snap.index <= limit)
				{
					break;
				}
				snap.leave(this);
				mutable.removeAt(count);
			}
		}
	
		if (history != null)
		{
			history.extraTotal = 0;
			if (history.actions != null)
			{
				MutableArray<BaseAction> mutable = (MutableArray<BaseAction>)history.actions;
				int count = mutable.size();
			
				while (count > history.count)
				{
					BaseAction action = mutable.last();
					action.onFinish(this);
					mutable.removeLast();
					--count;
				}
			
				mutable = (MutableArray<BaseAction>)history.pixelBuffer;
				if (mutable != null)
				{
					count = mutable.size();
					while (count > history.count2)
					{
						--count;
						mutable.removeLast();
					}
				}
			}
		}
	
		// With bit 13 set and a versioned owner, a StaleFileRemover is created from the session id
		// and the owner's version number.
		if ((flags & (1 << 13)) != 0)
		{
			flags &= ~(1 << 13);
			if ( ( flags & ( 1 << 16 ) ) != 0 )
			{
				if (getOwner() instanceof Contracts.Versioned)
				{
					VersionStamp info = ((Contracts.Versioned)getOwner()).getStamp();
					StaleFileRemover.createWithVersion(getSessionId(), info.getNumber());
				}
			}
		}
		flags &= ~(1 << 17);
	}

	public BaseAction getCurrentItem()
	{
		if (this.changeLog == null || this.changeLog.count == 0)
		{
			return null;
		}
		return this.changeLog.actions.last();
	}

	public GenericArray<BaseAction> getPendingList()
	{
		// Null when nothing is pending; resetChanges and snapshotPending use this to skip their
		// work.
		if (this.changeLog == null || this.changeLog.count == 0)
		{
			return null;
		}
		return this.changeLog.actions;
	}

	public BaseAction getTopItem()
	{
		// Outside a redo this reports changeLog's current item; during a redo it reports
		// history's, and only while bit 17 is set.
		if ((flags & (1 << 3)) == 0)
		{
			if (this.changeLog == null)
			{
				return null;
			}
			return this.changeLog.currentItem();
		}
	
		if ((flags & (1 << 17)) != 0)
		{
			if (this.history != null)
			{
				return this.history.currentItem();
			}
		}
		return null;
	}

	public boolean isActive()
	{
		return (flags & (1 << 1)) != 0;
	}

	public void notifyStarted()
	{
		DocumentListener obj = getListener();
		if (obj != null)
		{
			obj.onStarted(this);
		}
	}

	public void prepareHistoryFile()
	{
		// Decides whether to write the ".his" file. Bit 18 forces a write; a load request (bit 23)
		// leads to a write only when the file is missing or its check throws. While bit 20 is set,
		// which lasts from saveHistoryFile until didLoadHistory, the write is deferred with bit 21
		// and retried by didLoadHistory.
		boolean kill = true;
		if ((flags & (1 << 18)) != 0)
		{
			flags &= ~(1 << 23);
		}
		else if ((flags & (1 << 23)) != 0)
		{
			flags &= ~(1 << 23);
			try
			{
				// For session id "ff", the file is "ff.his" under the shared instance.
				String name = getSessionId() + ".his";
				ContentLocation ref = new VersionedFile(getInstance(), name);
				java.io.File file = new java.io.File(ref.getPath());
				kill = !file.exists();
			}
			catch (Exception local)
			{
			}

			if (kill)
			{
				flags |= 1 << 18;
			}
		}
		else
		{
			kill = false;
		}

		if (kill)
		{
			if (!isSavingHistory())
			{
				// Bit 19 is set before the save starts, so saveHistoryFile will not start a load
				// afterward.
				flags |= 1 << 19;
				onReset();
				HistorySaver.startSave(this, getSessionId() + ".his");
				flags &= ~(1 << 21);
				flags &= ~(1 << 18);
			}
			else
			{
				flags |= 1 << 21;
			}
		}
	}

	public Buffer getHistoryState()
	{
		return history;
	}

	public Class<? extends SCHistorySnapshot> getSnapshotClass()
	{
		return null;
	}

	public boolean hasLoadedHistory()
	{
		return (flags & (1 << 22)) != 0;
	}

	public void requestHistoryLoad()
	{
		// Requests an existence check only when history exists and no write is pending or
		// deferred.
		if (history != null && (flags & (1 << 18)) == 0 && (flags & (1 << 21)) == 0)
		{
			flags |= 1 << 23;
		}
	}

	public boolean isSavingHistory()
	{
		return (flags & (1 << 20)) != 0;
	}

	public boolean isHistoryLoaded()
	{
		return (flags & (1 << 19)) != 0;
	}

	public void saveHistoryFile()
	{
		// Needs a restored session (bit 22), no finished load (bit 19) and none in progress (bit
		// 20). Bit 20 is set before the loader starts, and didLoadHistory clears it.
		if (!isHistoryLoaded() && !isSavingHistory() && hasLoadedHistory())
		{
			flags |= 1 << 20;
			HistoryLoader.loadHistory(this, getSessionId() + ".his");
		}
	}

	public void markHistoryDirty()
	{
		flags |= 1 << 18;
	}

	/**
	 * Merges a history read from disk with the current one.
	 */
	public void didLoadHistory(HistoryDocument loaded, ErrorInfo status)
	{
		boolean hasHistory;
		// Whether this document already holds actions; this decides whether the loaded redo tail
		// is kept.
		if (history != null && history.actions != null && history.actions.size() > 0)
		{
			hasHistory = true;
		}
		else
		{
			hasHistory = false;
		}

		if (loaded != null)
		{
			Object owner = getOwner();
			int position;
			// With version tracking, the position is where the loaded history reaches this
			// document's version, or the owner's stamp when there is no current history; otherwise
			// it is the restored historyIndex.
			if ((flags & (1 << 16)) != 0 && owner instanceof Contracts.Versioned)
			{
				position = loaded.findVersionIndex(hasHistory ? getVersion() : ((Contracts.Versioned)owner).getStamp());
			}
			else
			{
				position = historyIndex;
			}

			// A position that was not found discards the loaded history.
			if (position == -1)
			{
				loaded = null;
			}
			else
			{
				Buffer state = loaded.getHistoryState();
				int size = state.size();
				GenericArray<BaseAction> actions = state.actions;
				short[] counts = state.shortValues;
				int undoable = 0;
				int pending = 0;
				// Counts, over the loaded actions below position, those whose isUndoable is false
				// and the entries they own.
				for (int i = 0; i < position; i++)
				{
					undoable = !actions.get(i).isUndoable(this) ? undoable + 1 : undoable;
					pending += counts[i];
				}

				MutableArray<BaseAction> pixels = (MutableArray<BaseAction>)state.pixelBuffer;
				int pixelCount;
				if (pixels != null)
				{
					pixelCount = pixels.size();
				}
				else
				{
					pixelCount = 0;
				}
				int index = pixelCount;
				// Loaded entries past the applied part are removed.
				while (index > pending)
				{
					index--;
					pixels.removeAt(index);
				}

				// With current actions, the loaded redo tail is cut so that the current history
				// can follow at position; without them, bit 17 is set when entries were cut.
				if (hasHistory)
				{
					MutableArray<BaseAction> list = (MutableArray<BaseAction>)state.actions;
					int last = size;
					while (last > position)
					{
						last--;
						list.removeAt(last);
					}
				}
				else if (pixelCount > pending)
				{
					flags |= 1 << 17;
				}

				int redoable;
				// Redo steps are counted only when the loaded tail is kept.
				if (!hasHistory)
				{
					GenericArray<BaseAction> list = state.actions;
					redoable = 0;
					for (int i = position; i < size; i++)
					{
						redoable = !list.get(i).isUndoable(this) ? redoable + 1 : redoable;
					}
				}
				else
				{
					redoable = 0;
				}

				GenericArray<SCHistorySnapshot> loadedSnapshots = loaded.getSnapshots();
				MutableArray<SCHistorySnapshot> merged;
				if (loadedSnapshots != null)
				{
					merged = new MutableArray<SCHistorySnapshot>(8);
					for (SCHistorySnapshot snapshot : loadedSnapshots)
					{
						// Loaded snapshots beyond position are skipped when the current history
						// follows them.
						if (hasHistory && snapshot.getIndex() > position)
						{
							continue;
						}
						merged.add(snapshot);
					}
				}
				else
				{
					merged = null;
				}

				// The result reuses the loaded arrays with its counts set at position, so the
				// current history is appended after the loaded applied part.
				ArrayAccumulator result = new ArrayAccumulator();
				result.actions = state.actions;
				result.timestamps = state.timestamps;
				result.shortValues = state.shortValues;
				result.pixelBuffer = state.pixelBuffer;
				result.count = position;
				result.count2 = pending;
				result.extraCount = undoable;
				result.extraTotal = redoable;
				if (hasHistory)
				{
					result.addAll(history);
				}

				GenericArray<SCHistorySnapshot> current = getSnapshots();
				if (current != null && current.size() > 0 && hasHistory)
				{
					int lastIndex;
					if (merged == null)
					{
						merged = new MutableArray<SCHistorySnapshot>(8);
						lastIndex = -1;
					}
					else
					{
						lastIndex = merged.size() > 0 ? merged.last().getIndex() : -1;
					}
					for (SCHistorySnapshot snapshot : current)
					{
						// Current snapshots move up by position, and one landing on the last
						// loaded index is skipped. With position 4, index 0 becomes 4 and is
						// dropped if the last loaded snapshot has index 4.
						int shifted = snapshot.index + position;
						if (shifted != lastIndex)
						{
							snapshot.index = shifted;
							merged.add(snapshot);
						}
					}
				}

				version = loaded.getVersion();
				snapshots = merged;
				history = result;
			}
		}

		// Without a usable loaded history, the restored bit is cleared and, if no actions were
		// held, every count is zeroed.
		if (loaded == null)
		{
			flags &= ~(1 << 22);
			if (!hasHistory && history != null)
			{
				history.count = 0;
				history.count2 = 0;
				history.extraCount = 0;
				history.extraTotal = 0;
			}
		}
		// Whatever the outcome, the load is marked done, the in-progress bit is cleared, the
		// listener is told, the document resumes, and a deferred write runs.
		flags |= 1 << 19;
		flags &= ~(1 << 20);
		DocumentListener listener = getListener();
		if (listener != null)
		{
			listener.onHistoryLoaded(this);
		}
		resumeStart();
		if ((flags & (1 << 21)) != 0)
		{
			prepareHistoryFile();
		}
	}

	public boolean save()
	{
		return true;
	}

	public int findVersionIndex(VersionStamp ref)
	{
		int value;
		// Returns 0 when ref matches this document's base version, otherwise the history's indexOf
		// for ref's timestamp, or -1 when there is no history.
		if (VersionStamp.isSame(this.version, ref))
		{
			value = 0;
		}
		else
		{
			value = -1;
			Buffer state = this.getHistoryState();
			if (state != null)
			{
				value = state.indexOf(ref.getTimestamp());
			}
		}
		return value;
	}

	public int findVersionIndexStrict(VersionStamp ref)
	{
		int value;
		// Same as findVersionIndex, but searches with indexOf2.
		if (VersionStamp.isSame(this.version, ref))
		{
			value = 0;
		}
		else
		{
			value = -1;
			Buffer state = this.getHistoryState();
			if (state != null)
			{
				value = state.indexOf2(ref.getTimestamp());
			}
		}
		return value;
	}

	public boolean containsVersion(VersionStamp ref)
	{
		return findVersionIndex(ref) != -1;
	}

	SCHistorySnapshot findSnapshot(VersionStamp ref)
	{
		// Returns the first snapshot whose data matches ref, or null.
		if (snapshots != null)
		{
			Iterator<SCHistorySnapshot> iterator = snapshots.iterator();
			SCHistorySnapshot snapshot;
			do
			{
				if (!iterator.hasNext())
				{
					return null;
				}
				snapshot = iterator.next();
			}
			while (!VersionStamp.isSame(snapshot.getData(), ref));
			return snapshot;
		}
		return null;
	}

	public void cancelSave()
	{
		// Clears the active bit and tells the listener onAttached, then starts the history load if
		// saveHistoryFile's conditions hold.
		this.flags &= ~(1 << 1);
		DocumentListener obj = getListener();
		if (obj != null)
		{
			obj.onAttached(this);
		}
		saveHistoryFile();
	}

	public DocumentListener getListener()
	{
		// The weak reference lets the listener be collected, after which this returns null.
		return listenerRef != null ? listenerRef.get() : null;
	}

	/** Open while a controller listens to this document; clearListener closes it. */
	public boolean isOpen()
	{
		return getListener() != null;
	}

	public void setListener(DocumentListener listener)
	{
		if (listenerRef != null)
		{
		}
		listenerRef = new WeakReference<DocumentListener>(listener);
	}

	public void clearListener(DocumentListener listener)
	{
		// Drops the listener, whichever one is passed.
		listenerRef = null;
	}

	public void notifyDetached()
	{
		DocumentListener obj = getListener();
		if (obj != null)
		{
			obj.onDetached(this);
		}
	}

	public void runResume()
	{
		// Bit 8 guards the listener's shouldApply call; a nested call during it only sets bit 9.
		// The first run clears startup bits 5 to 7, marks the document active and notifies
		// onStarted. While active, a yes from shouldResume and the listener leads to cancelSave; a
		// no with a nested call pending re-runs resumeStart through reflection.
		if ((flags & (1 << 8)) != 0)
		{
			flags |= 1 << 9;
		}
		else
		{
			if ((flags & ((1 << 7) | (1 << 5) | (1 << 6))) != 0)
			{
				flags &= ~(1 << 6);
				flags &= ~(1 << 7);
				flags &= ~(1 << 5);
				flags |= 1 << 1;
				notifyStarted();
			}
			if ((flags & (1 << 1)) != 0)
			{
				flags |= 1 << 8;
				flags &= ~(1 << 9);
				boolean apply = shouldResume();
				DocumentListener doc = getListener();
				if (doc != null && !doc.shouldApply(this))
					apply = false;
				flags &= ~(1 << 8);
				if (apply)
				{
					if ((flags & (1 << 1)) != 0)
					{
						cancelSave();
					}
				}
				else if ((flags & (1 << 9)) != 0)
				{
					ReflectBase.invokeMethod(this, HistoryDocument.resumeStartMethod, false, new Object[0]);
				}
			}
		}
	}

	// Also invoked reflectively through resumeStartMethod.
	public void resumeStart()
	{
		// Does nothing unless the active bit is set.
		if ((flags & (1 << 1)) != 0)
		{
			runResume();
		}
	}

	public Object getOwner()
	{
		return owner;
	}

	public void setOwner(Object owner)
	{
		// The new owner is attached before the old one detaches; setting the same owner again does
		// nothing.
		if (this.owner != owner)
		{
			if (owner instanceof Attachable)
			{
				((Attachable)owner).onAttach();
			}

			if (this.owner instanceof Attachable)
			{
				((Attachable)this.owner).onDetach();
			}
			this.owner = owner;
		}
	}

	public Object getOwnerObject()
	{
		return owner;
	}

	public boolean canSkip()
	{
		// Sets bit 24, which applyChange clears. Returns false during a redo unless bit 17 is set,
		// false during an undo, and true otherwise.
		flags |= 1 << 24;
		if ((flags & (1 << 3)) != 0)
		{
			if ((flags & (1 << 17)) == 0)
			{
				return false;
			}
		}
		else if ((flags & (1 << 2)) != 0)
		{
			return false;
		}
		return true;
	}

	public boolean isBusy()
	{
		return (flags & (4 | 8)) != 0;
	}

	public boolean isIdle()
	{
		// True once bits 1, 5, 6 and 7 are clear; a new document has bits 5 and 7 set, so it
		// becomes idle after runResume and then cancelSave have run.
		return ((flags & (0x80 | 0x20 | 0x40)) | (flags & 2)) == 0;
	}

	public boolean isPendingRedo()
	{
		return (flags & (1 << 12)) != 0;
	}

	public boolean isDirty()
	{
		return ((flags & (1 << 14))) != 0;
	}

	public boolean canUndo()
	{
		// Undo and redo steps shift counts between extraCount and extraTotal, so these change by
		// whole steps.
		return history != null && history.extraCount > 0;
	}

	public boolean canRedo()
	{
		return history != null && history.extraTotal > 0;
	}

	public GenericArray<SCHistorySnapshot> getSnapshots()
	{
		return snapshots;
	}

	public void deleteSessionFile()
	{
		// Reads the field rather than calling getSessionId, so no id is created just to prune.
		if (sessionId != null)
		{
			StaleFileRemover.createPruning(sessionId);
		}
	}

	public boolean isUndoing()
	{
		return (flags & 4) != 0;
	}

	public BaseAction peekCurrent()
	{
		// Returns the action just past the applied position, the next one redo would reach, or
		// null.
		Buffer history = this.history;
		if (history != null)
		{
			GenericArray<BaseAction> list = history.actions;
			int index = history.size();

			if (list != null && index < list.size())
			{
				return list.get(index);
			}
		}
		return null;
	}

	public void copyFrom(HistoryDocument source)
	{
		// Appends the source history to this one rather than replacing it, and clears this one
		// when the source has none. For a versioned owner, the owner stamp and the version are
		// copied from the source.
		ArrayAccumulator list = source.history;
	
		if (list != null)
		{
			if (this.history == null)
			{
				this.history = new ArrayAccumulator();
			}
			this.history.addAll((TimestampList)list);
		}
		else if (this.history != null)
		{
			this.history.clear();
		}

		if (this.owner instanceof Contracts.Versioned)
		{
			Object owner = source.getOwner();
	
			if (owner instanceof Contracts.Versioned)
			{
				VersionStamp info = ((Contracts.Versioned)owner).getStamp();
				((Contracts.Versioned)this.owner).setStamp(info);
			}
		
			VersionStamp info = source.version;
			version = (info != null) ? info.toStamp() : info;
		}
	}
}
