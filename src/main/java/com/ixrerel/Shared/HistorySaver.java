/*
 * Writes a document's history to a file through two tasks. startSave copies the document and
 * registers a HistorySaver whose current value is a Dependable pairing the target file with the
 * copy, plus a HistoryEncoder that serializes the copy in the background. The encoder's bytes go
 * to a FileSaver, and DestinationFileTask reports back through didSaveHistoryDataToFile, which
 * finishes the saver with the Dependable. While it is registered, the saver is what HistoryLoader
 * looks for, so a load of the same file can reuse its Dependable.
 */
package com.ixrerel.Shared;

import app.core.ByteBlob;
import app.core.ErrorInfo;
import app.core.ExposedByteOutput;
import app.core.GenericArray;

import com.ixrerel.Shared.Tasks.DestinationFileTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class HistorySaver extends ObjectTask
{
	//------------------------------------------------------------------------------------------------
	public static ObjectTask startSave( HistoryDocument doc, String string )
	{
		TaskManager taskMan = TaskManager.getInstance();
		// The encoder and the Dependable both use this copy rather than doc.
		HistoryDocument data = HistoryEntry.copyOf( doc );
		
		// build the tasks
		Dependable target = Dependable.createTarget( new VersionedFile( HistoryDocument.getInstance(), string ), data );
		ObjectTask result = new HistorySaver().attach( target );
		taskMan.addTask( result );
		
		FileSaver file = new FileSaver();
		HistoryEncoder encoder = (HistoryEncoder)new HistoryEncoder().attach( file );
		encoder.attachTarget( data, true );
		taskMan.addTask( encoder );
		
		// write the data
		DestinationFileTask.load( file, target, result, result.findMethod( "didSaveHistoryDataToFile", new Class[]{ Dependable.class, ErrorInfo.class } ) );
		// The encoder's run is scheduled once the file task is set up, then it is marked to finish
		// when its target list empties.
		encoder.scheduleRun();
		encoder.setFinishWhenEmpty( true );
		
		return result;
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	public boolean isAttachedTo( Object target )
	{
		// Matches by equals against the Dependable instead of the base class's identity and
		// active-slot test, so findPendingFor finds this saver for an equal Dependable.
		return target.equals( getResult() );
	}
	
	//------------------------------------------------------------------------------------------------
	public void didSaveHistoryDataToFile( Dependable data, ErrorInfo err )
	{
		deliverResult( data );
	}
	
	//------------------------------------------------------------------------------------------------
	static class HistoryEncoder extends ObjectTask
	{
		//------------------------------------------------------------------------------------------------
		void writeSnapshot( BaseAction s, DataStream dest ) throws IOException
		{
			// Each action record is its registry name, its getPriority value as the record size,
			// and the action's own data; HistoryDecoder reads the same three parts in this order.
			HistoryDocument workDoc = (HistoryDocument)getFirstTarget();
			String priText = ActionRegistry.saveState( s );
			int dataCount = s.getPriority();
			
			dest.writeString( priText );
			dest.writeInt( dataCount );
			dest.setCount( dataCount );
			s.write( workDoc, dest );
		}
		
		//------------------------------------------------------------------------------------------------
		@Override
		public void doInBackground()
		{
			ByteBlob data = null;
			
			try
			{
				// write the object data
				final ExposedByteOutput oos = new ExposedByteOutput( 1024 );
				final DataStream dest = new DataOutputWriter( new DataOutputStream( oos ) );
				HistoryDocument workDoc = (HistoryDocument)getFirstTarget();
				
				// The version stamp comes first; the loader compares each snapshot's stamp against
				// it.
				VersionStamp.write( workDoc.getVersion(), dest );
				
				// save all the snapshots
				GenericArray<SCHistorySnapshot> snapshots = workDoc.getSnapshots();
				int snapshotCount = ( snapshots != null ) ? snapshots.size() : 0;
				
				dest.writeInt( snapshotCount );
				
				if( snapshotCount > 0 )
				{
					for( SCHistorySnapshot snapshot : snapshots )
						snapshot.write( workDoc, dest );
				}
				
				// write out the history items
				Buffer history = workDoc.getHistoryState();
				
				GenericArray<BaseAction> actions = history.actions;
				GenericArray<BaseAction> redo = history.pixelBuffer;
				short[] indexes = history.shortValues;
				
				// write the actions
				int countCount = ( actions != null ) ? actions.size() : 0;
				
				dest.writeInt( countCount );
				
				if( countCount > 0 )
				{
					// Bit 8 is set while undo actions are written and bit 4 while redo actions are
					// written, matching the bits the loader sets while reading.
					workDoc.flags |= 8;
					
					// write timestamps
					long[] stamps = history.timestamps;
					
					// All timestamps precede the actions, so stamps must have at least countCount
					// entries.
					for( int idx = 0; idx < countCount; idx++ )
						dest.writeStamp( stamps[idx] );
					
					// write items + state
					for( int idx = 0; idx < countCount; idx++ )
					{
						BaseAction obj = actions.get( idx );
						// currentStamp is set per action before writing, as the loader does before
						// reading.
						workDoc.currentStamp = stamps[idx];
						
						writeSnapshot( obj, dest );
					}
					
					workDoc.flags &= ~8;
				}
				
				// write the redo actions
				int redoCount = ( redo != null ) ? redo.size() : 0;
				dest.writeInt( redoCount );
				
				if( redoCount > 0 )
				{
					workDoc.flags |= 4;
					
					// write items + state
					for( int idx = 0; idx < redoCount; idx++ )
					{
						BaseAction obj = redo.get( idx );
						
						writeSnapshot( obj, dest );
					}
					
					workDoc.flags &= ~4;
					
					// save the indexes
					if( indexes != null )
					{
						// The index count written equals the undo count, the only nonzero count
						// the loader accepts; it is written only when redo actions exist, which is
						// also the only case in which the loader reads it.
						dest.writeInt( countCount );
						
						for( int idx = 0; idx < countCount; idx++ )
							dest.writeShort( indexes[idx] );
					}
					else
						dest.writeInt( 0 );
				}
				
				// finish by writing the crc
				final CRC32 crc = new CRC32();
				// The CRC covers every byte written so far and is appended last, matching the
				// range the loader checksums before reading the long.
				crc.update( oos.toByteArray(), 0, oos.size() );
				dest.writeLong( crc.getValue() );
				
				// If anything throws, data stays null and that null is passed on below.
				data = new ByteBlob( oos.toByteArray(), oos.size() );
			}
			catch( Throwable err )
			{}
			
			// send the data
			Object result = getResult();
			
			if( result instanceof FileLoader )
				( (FileLoader)result ).setData( data );
			else
				deliverResult( data );
		}
	}
}
