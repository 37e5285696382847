/*
 * Reads a saved history back into a document in two asynchronous stages. loadHistory queues a
 * HistoryLoader whose current value is a fresh HistoryEntry, then starts a file load that calls
 * didLoadHistoryDataFromFile. That method hands the bytes to a HistoryDecoder that works on the
 * same HistoryEntry. The decoder parses the stream in the order HistorySaver writes it and
 * delivers the entry or null, which reaches didDecodeHistoryFromData and from there the document's
 * didLoadHistory target. When a HistorySaver for the same file is still registered, its Dependable
 * becomes the load source instead of a new one.
 */
package com.ixrerel.Shared;

import app.core.ByteBlob;
import app.core.ErrorInfo;
import app.core.ExposedByteInput;
import app.core.GenericArray;
import app.core.MutableArray;
import app.core.ReflectBase;

import com.ixrerel.Shared.Tasks.UriLoadTask;

import java.io.DataInputStream;
import java.util.zip.CRC32;

public class HistoryLoader extends ObjectTask
{
	public static ObjectTask loadHistory( HistoryDocument doc, String string )
	{
		TaskManager taskMan = TaskManager.getInstance();
		
		// check if there is a pending save
		VersionedFile history = new VersionedFile( HistoryDocument.getInstance(), string );
		Dependable saveTarget = null;
		
		// Looks for a registered HistorySaver whose Dependable targets an equal VersionedFile;
		// saveTarget is reset after each mismatch, so it is non-null after the loop only on a
		// match.
		for( ObjectTask task : taskMan )
		{
			if( task instanceof HistorySaver )
			{
				saveTarget = ( (Dependable)task.getResult() );
				
				if( history.equals( saveTarget.getTarget() ) )
					break;
				
				saveTarget = null;
			}
		}
		
		// build an entry to pass to the file loader
		HistoryEntry decodeDoc = (HistoryEntry)new HistoryEntry().attach( (ReflectBase)null );
		decodeDoc.setSessionId( doc.getSessionId() );
		decodeDoc.snapshotClass = doc.getSnapshotClass();
		
		// keep a copy of the current snapshots to match against the decoded ones
		final GenericArray<SCHistorySnapshot> snapshots = doc.getSnapshots();
		
		// With no snapshots on the document the entry keeps none, and the decoder then skips
		// matching decoded snapshots against earlier ones.
		if( snapshots != null )
			decodeDoc.snapshots = snapshots.copy();
		
		// load the history data for this session
		final ObjectTask result = new HistoryLoader().attach( decodeDoc );
		result.addTarget( doc, doc.findMethod( "didLoadHistory", HistoryDocument.class, ErrorInfo.class ) );
		taskMan.addTask( result );
		
		FileLoader file = new FileLoader();
		// The file load reports to didLoadHistoryDataFromFile on the loader task; a pending
		// saver's Dependable is reused in place of creating one for the same file.
		UriLoadTask.start( file, ( saveTarget == null ) ? Dependable.create( history, file ) : saveTarget, result, result.findMethod( "didLoadHistoryDataFromFile", new Class[]{ FileLoader.class, ErrorInfo.class } ) ).setFinishWhenEmpty( true );
		
		return result;
	}
	
	//------------------------------------------------------------------------------------------------
	public void didDecodeHistoryFromData( HistoryDocument result, ErrorInfo err )
	{
		// A null result still finishes the task through deliverResult, which then hides the
		// current value so targets receive null.
		if( result != null )
			deliverResult( result );
		else
			deliverResult( null );
	}
	
	//------------------------------------------------------------------------------------------------
	public void didLoadHistoryDataFromFile( FileLoader data, ErrorInfo err )
	{
		// Missing or not-ready data ends the load with a null result, and no decoder is started.
		if( ( data == null ) || !data.isReady() )
		{
			deliverResult( null );
			
			return;
		}
		
		// create a new task and assign the data
		final TaskManager taskMan = TaskManager.getInstance();
		
		// The decoder's current value is the same HistoryEntry; slot 0 holds the loaded bytes and
		// is started at once.
		HistoryDecoder task = (HistoryDecoder)new HistoryDecoder().attach( getResult() );
		task.attachTarget( data.getData(), true );
		// When the decoder finishes, its didFinish notifies this loader through
		// didDecodeHistoryFromData.
		task.addTarget( this, findMethod( "didDecodeHistoryFromData", new Class[]{ HistoryDocument.class, ErrorInfo.class } ) );
		task.setFinishWhenEmpty( true );
		taskMan.addTask( task );
		task.scheduleRun();
	}
	
	//------------------------------------------------------------------------------------------------
	static class HistoryDecoder extends ObjectTask
	{
		//------------------------------------------------------------------------------------------------
		@Override
		public void doInBackground()
		{
			boolean valid = false;
			ByteBlob data = (ByteBlob)getFirstTarget();
			HistoryEntry workDoc = (HistoryEntry)getResult();
			
			// Stream layout, as HistorySaver writes it: version stamp, snapshot count and
			// snapshots, undo count, undo timestamps, undo actions, redo count, then, when redo
			// actions exist, the redo actions and an index count with its shorts, and finally a
			// CRC32 of all preceding bytes.
			try
			{
				ExposedByteInput oin = new ExposedByteInput( data.getBytes() );
				// initPos marks where the checksummed range starts; the stored checksum covers
				// every byte from here to just before the long that holds it.
				final int initPos = oin.getPosition();
				DataStream src = new DataInputReader( new DataInputStream( oin ) );
				
				VersionStamp version = workDoc.version = VersionStamp.read( src );
				
				// part 1: read and validate all the snapshots
				int snapshotCount = src.getSize();
				valid = true;
				
				// With zero snapshots valid stays true and the action section follows directly.
				if( snapshotCount > 0 )
				{
					Class<? extends SCHistorySnapshot> snapshotClass = workDoc.getSnapshotClass();
					GenericArray<SCHistorySnapshot> snapshots = workDoc.snapshots;
					MutableArray<SCHistorySnapshot> workSnapshots;
					
					if( 0 == 0 )
					{
						workSnapshots = new MutableArray<SCHistorySnapshot>( snapshotCount );
						workDoc.snapshots = workSnapshots;
					}
					else
						workSnapshots = null;
					
					for( int scanSnap = 0; scanSnap < snapshotCount; scanSnap++ )
					{
						SCHistorySnapshot scanObj = workSnapshots.get( scanSnap );
						
						// An empty position gets a new instance of the entry's snapshot class,
						// inserted before it reads its data.
						if( scanObj == null )
						{
							try { scanObj = snapshotClass.newInstance(); }
							catch( InstantiationException | IllegalAccessException err )
							{
							}
							
							workSnapshots.insert( scanObj, scanSnap );
						}
						
						// canWrite reads the snapshot's data from src; false stops the whole
						// decode.
						if( !scanObj.canWrite( workDoc, src ) )
						{
							valid = false;
							
							break;
						}
						
						// reuse a previously known snapshot with the same version
						if( snapshots != null )
						{
							VersionStamp stamp = scanObj.getData();
							
							// Matching is by version stamp: the first earlier snapshot with the
							// same stamp replaces the decoded object at that position, so the
							// entry keeps the earlier instance.
							for( SCHistorySnapshot prevSnap : snapshots )
							{
								if( VersionStamp.isSame( stamp, prevSnap.getData() ) )
								{
									workSnapshots.set( scanSnap, prevSnap );
									
									break;
								}
							}
						}
					}
				}
				
				// part 2: process the actions
				if( valid )
				{
					int undoCount = src.getSize();
					
					if( undoCount > 0 )
					{
						Buffer data2 = workDoc.snapshot = new Buffer();
						// All undo timestamps come before the actions; each one is put into
						// workDoc.currentStamp just before its action is read, as the saver does
						// before writing.
						long[] stamps = new long[undoCount];
						
						for( int idx = 0; idx < undoCount; idx++ )
							stamps[idx] = src.readTimestamp();
						
						data2.timestamps = stamps;
						
						valid = true;
						// Bit 8 on the entry is set while undo actions are read and bit 4 while
						// redo actions are read, the same bits the saver sets while writing them.
						workDoc.flags |= 8;
						
						MutableArray<BaseAction> actions = new MutableArray<BaseAction>( undoCount );
						data2.actions = actions;
						
						// Each action record is a registry name, a positive size and the action's
						// data; a null name, a size of zero or less, an unknown name or a failed
						// read ends the loop with valid false.
						for( int idx = 0; idx < undoCount; idx++ )
						{
							valid = false;
							
							String snapshotId = src.getName();
							
							if( snapshotId != null )
							{
								int dataSize = src.getSize();
								
								if( dataSize > 0 )
								{
									BaseAction obj = ActionRegistry.createAction( snapshotId );
									
									if( obj != null )
									{
										// setCount gives the stream the record size before the
										// action reads itself.
										src.setCount( dataSize );
										workDoc.currentStamp = stamps[idx];
										actions.add( obj );
										
										valid = obj.canWrite( workDoc, src );
									}
								}
							}
							
							if( !valid )
								break;
						}
						
						workDoc.flags &= ~8;
						
						if( valid )
						{
							// count is set only once all undo actions have been read.
							data2.count = undoCount;
							
							// The redo section is read only after every undo action decoded.
							int redoCount = src.getSize();
							
							if( redoCount > 0 )
							{
								workDoc.flags |= 4;
								
								MutableArray<BaseAction> redo = new MutableArray<BaseAction>( redoCount );
								data2.pixelBuffer = redo;
								
								for( int idx = 0; idx < redoCount; idx++ )
								{
									valid = false;
									
									String snapshotId = src.getName();
									
									if( snapshotId != null )
									{
										int dataSize = src.getSize();
										
										if( dataSize > 0 )
										{
											BaseAction obj = ActionRegistry.createAction( snapshotId );
											
											if( obj != null )
											{
												src.setCount( dataSize );
												redo.add( obj );
												
												valid = obj.canWrite( workDoc, src );
											}
										}
									}
									
									if( !valid )
										break;
								}
								
								workDoc.flags &= ~4;
								
								if( valid )
								{
									// optional index list, one entry per action
									int indexCount = src.getSize();
									
									// An index list must have exactly one entry per undo action:
									// with 5 undo actions an index count of 4 fails the decode,
									// while a count of 0 means no list.
									if( indexCount > 0 )
									{
										if( indexCount != undoCount )
											valid = false;
										else
										{
											short[] indexes = data2.shortValues = new short[undoCount];
											
											for( int idx = 0; idx < undoCount; idx++ )
												indexes[idx] = src.getCount();
										}
									}
								}
							}
						}
					}
					else
						src.getSize(); // the redo count is stored even without undo actions
				}
				
				// check the version indexes
				if( valid )
				{
					// Every snapshot needs a version index: 0 when its stamp matches the stream's
					// version, otherwise findVersionIndex, where -1 fails the load.
					GenericArray<SCHistorySnapshot> snapshots = workDoc.getSnapshots();
					int snaps = snapshots != null ? snapshots.size() : 0;
					
					for( int idx = 0; idx < snaps; idx++ )
					{
						SCHistorySnapshot snap = snapshots.get( idx );
						VersionStamp stamp = snap.getData();
						int verIdx = VersionStamp.isSame( version, stamp ) ? 0 : workDoc.findVersionIndex( stamp );
						
						if( verIdx == -1 )
						{
							valid = false;
							
							break;
						}
						
						snap.index = verIdx;
					}
				}
				
				// verify crc
				if( valid )
				{
					// The CRC is computed before the stored long is read, so it covers exactly the
					// bytes the saver checksummed.
					CRC32 crc = new CRC32();
					crc.update( oin.getBuffer(), initPos, oin.getPosition() - initPos );
					long sum = src.readLong();
					
					valid = crc.getValue() == sum;
				}
			}
			catch( OutOfMemoryError err ) { valid = false; }
			catch( Throwable err ) { valid = false; }
			
			// provide result
			deliverResult( valid ? workDoc : null );
		}
	}
}
