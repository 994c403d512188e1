package com.velsatix.shaniatwainsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND or SAVE intent one at a time on the IntentService worker thread and
 * reports the outcome by broadcast. CANCEL is acted on in onStartCommand on the main thread, so it
 * can reach work that is already running. Every status change is also written to
 * SharedPreferences.
 */
public class Audio235126_PlaylistManager extends IntentService
{
	/*
	 * Action values that PlaylistManager responds to.
	 */
	public static final String ACTION_LOAD	= "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND	= "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE	= "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.CANCEL";
	/*
	 * Extra field names that PlaylistManager might require when it is started.
	 */
	public static final String EXTRA_FILENAME = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.FILENAME";
	/**
	 * The ID of the string-array resource holding the track files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The ID of the string-array resource holding the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The ID of the string-array resource holding the track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The ID of the string-array resource holding the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * <code>boolean</code> indicating whether the expanded playlist should be saved to storage after expanding.
	*/
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * <br/>A broadcast extra value, a string containing the name of the current {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.STATUS";
	/**
	 * <br/>A broadcast extra value, a string containing the {@link Playlist#id} String value for the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.velsatix.shaniatwainsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.ERROR";
	private static final String sPrefsName = "com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager";
	/**
	 * A class-level variable that allows for access by other components.
	 */
	private static Playlist currentPlaylist;
	/*
	 * Keys in the SharedPreferences for this class.
	 */
	private static final String sPrefsKeyStatus = "STATUS";
	/*
	 * The store and expander currently used by this service.
	 */
	private volatile Playlist.Store loader;
	private volatile Playlist.Expander expander;
	/**
	 * This variable is declared as volatile to prevent the runtime from caching it
	 * and returning a potentially invalid value. The processing that uses this variable
	 * might set its value from a different thread.
	 */
	private volatile boolean cancelled;
	/**
	 * This variable is declared as volatile to prevent the runtime from caching it
	 * and returning a potentially invalid value. The processing that uses this variable
	 * might set its value from a different thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the service with the worker thread name "Audio235126_PlaylistManager".
	 */
	public Audio235126_PlaylistManager()
	{
		super("Audio235126_PlaylistManager");
	}
	
	/**
	 * Returns the current Playlist object.
	 * 
	 * @return The playlist last loaded or expanded, or null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads the Playlist from a specified file.
	 *  
	 *  @param filename A String containing the name of the file to load.
	 *  
	 *  @param maxAgeInMillis	If greater than zero, indicates that a Playlist should be deemed
	 *  						as stale if its saved time is not within the last number of
	 *  						milliseconds specified. If less than or equal to zero,
	 *  						PlaylistManager will never consider a Playlist to be stale. 
	 *
	 *	@return A Playlist object, or null if it could not be loaded or is stale.
	 */	
	private Playlist loadPlaylist( String filename, long maxAgeInMillis )
	{
		Playlist result = null;
		boolean errorLoading = false;
		
		loader = new Playlist.Store();
		if( loader != null )
		{
			try
			{
				/*
				 * loader.savedAt is the time the playlist was saved; it is compared
				 * with the current time to detect a stale playlist.
				 */
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				// A cancelled store yields null here and the caller sets CANCELLED_LOADING; a
				// failed one sets ERROR_LOADING below.
				errorLoading = loader.isCancelled()  
							|| ( loader.state == Playlist.Store.State.FAILED );
				if( !errorLoading )
				{
					long age = ( now - loader.savedAt );
					// A negative age means savedAt lies in the future, and such a playlist is also
					// treated as stale. With maxAgeInMillis 86400000 (24 h), a playlist saved 25 h
					// ago gives age 90000000, which exceeds the limit, so the status is STALE and
					// null is returned.
					if( ( maxAgeInMillis > 0 )
							&& ( ( age < 0 ) || ( age > maxAgeInMillis ) ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						result = new Playlist( loader, this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
				else if( loader.state == Playlist.Store.State.FAILED )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}
	
	/**
	 * A utility function that allows the caller to get the status of PlaylistManager,
	 * as last stored in SharedPreferences.
	 * 
	 * @param context A ContextWrapper object.
	 * 
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( sPrefsName , 0 );
		boolean found = ( prefs != null ) && prefs.contains( sPrefsKeyStatus );
		if( found )
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf( prefs.getString( sPrefsKeyStatus, PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	/**
	 * Sets the value of this class's currentPlaylist variable.
	 * 
	 * @param playlist	A Playlist object.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a Playlist object to a writable file.
	 *
	 * @param	playlist	A Playlist object to save. 
	 * @param	filename	A String containing the desired name of the file.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		if( ( playlist != null )
			 &&  ( filename != null )
			 	 && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.Store( playlist );
			try
			{
				if( loader != null )
				{
					loader.state = Playlist.Store.State.RUNNING;
					DataOutputStream dos = null;
					try
					{
						dos = new DataOutputStream( new BufferedOutputStream( openFileOutput( filename, Context.MODE_PRIVATE ) ) );
						loader.write( dos );
						loader.state = Playlist.Store.State.FINISHED;
					}
					catch( IOException e)
					{
						loader.state = Playlist.Store.State.FAILED;
						// Rethrown so that the outer catch reports ERROR_SAVING. The finally block
						// still flushes and closes the stream, and an IOException from flush or
						// close also lands in the outer catch, after the stream is closed.
						throw e;
					}
					finally
					{
						if(  dos != null )
						{
							try
							{
								dos.flush();
							}
							finally
							{
								dos.close();
							}
						}
					}
					setStatus( PlaylistStatus.SAVED );
					Intent saved = new Intent();
					saved.setAction( BROADCAST_PLAYLIST_SAVED );
					saved.addCategory( Intent.CATEGORY_DEFAULT );
					saved.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( saved );
				}
				// Returning here is the only way to skip the error status and broadcast below.
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Allows the status of PlaylistManager to be updated, both in this instance
	 * and in SharedPreferences, so that other components can read it.
	 *  
	 * @param newStatus A PlaylistStatus object.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences( sPrefsName , 0 );
		if( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null )
			{
				prefsEditor.putString( sPrefsKeyStatus, newStatus.name() );
				// commit() writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error indicating a problem in PlaylistManager.
	 * 
	 * @param	rejectedFilename If a filename was supplied as an Intent extra when this
	 * 			PlaylistManager was started, and the error returned by PlaylistManager is 
	 * 			related to this particular instance, the filename concerned is indicated 
	 * 			by the value of this parameter.
	 * 
	 * @param	rejectedPlaylistId If the error concerns a particular playlist,
	 * 			the playlist ID concerned is indicated by the value of this parameter.
	 */
	private void broadcastError( String rejectedFilename, String rejectedPlaylistId )
	{
		Intent error = new Intent();
		error.setAction( BROADCAST_ERROR );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		error.putExtra( EXTRA_STATUS, status.name() );
		if( rejectedFilename != null )
			error.putExtra( EXTRA_FILENAME, rejectedFilename );
		if( rejectedPlaylistId != null )
			error.putExtra( EXTRA_PLAYLIST_ID, rejectedPlaylistId );
		sendBroadcast( error );
	}
			
	/**
	 * These checks read the persisted status, not a live instance. If the process ends in
	 * mid-operation, the last status written here stays in place.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A store that is saving keeps its state; only a pending or running store is marked
		// CANCELLED.
		if( ( status != PlaylistStatus.SAVING )
				&& ( loader != null ) 
				 && ( ( loader.state == Playlist.Store.State.PENDING )
						|| ( loader.state == Playlist.Store.State.RUNNING ) ) )
		{
			loader.state = Playlist.Store.State.CANCELLED;
		}
		if( ( expander != null )
				&& ( ( expander.state == Playlist.Expander.State.PENDING )
						|| ( expander.state == Playlist.Expander.State.RUNNING ) ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent == null )
			return;
		
		String action = intent.getAction();

		if( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// 1000 * 60 * 60 * 24 = 86400000 ms, one day; it fits in an int before widening to
			// long. A value of zero or less turns the staleness check off.
			long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 ); 
			if( ( filename == null ) || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
			else
			{
				Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				// Checked after the load because onStartCommand may cancel the store while load()
				// is running.
				if( cancelled
							|| ( ( loader != null ) && loader.isCancelled() )
									|| ( ( expander != null ) && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if( playlist != null )
				{					
					if( playlist != null )
					{
						Intent loaded = new Intent();
						loaded.setAction( BROADCAST_PLAYLIST_LOADED );
						loaded.addCategory( Intent.CATEGORY_DEFAULT );
						/*
						 * The Playlist object itself is not sent with the broadcast;
						 * it is kept in a static field for other components.
						 */
						currentPlaylist = playlist;
						loaded.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( loaded );
					}
				}
				else
				{
					Intent notLoaded= new Intent();
					notLoaded.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
					notLoaded.putExtra( EXTRA_STATUS, status.name() );
					notLoaded.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( notLoaded );
				}
			}
		}
		else if( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			String playlistId = null;
			Playlist playlist = null;
			
			// This local shadows the static field, which is why the assignment further down names
			// the class explicitly.
			Playlist currentPlaylist = getCurrentPlaylist();
			
			if( currentPlaylist != null )
			{
				playlistId = currentPlaylist.id;
				// All four IDs must be supplied: the default 0 is not a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing filename still passes this check; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean saveFiles = ( !"".equals( filename )
											&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );	
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPlaylist.id );
				}
				else
				{					
					if( currentPlaylist != null )
					{
						Resources resources = getResources(); 
						if( resources != null )
						{
							/*
							 * Create the expander only now, so that a cancel request
							 * can stop it through its cancel() method.
							 */						
							expander = new Playlist.Expander( currentPlaylist.id, currentPlaylist.title );
							if( expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// These fields are copied so that the expanded playlist keeps the
								// timestamp, version, source and options of the playlist it came
								// from.
								expander.timestamp = currentPlaylist.timestamp;
								expander.version = currentPlaylist.version;
								expander.source = currentPlaylist.source;
								expander.options = currentPlaylist.options;
								Playlist.Expander withTracks = expander.addTracks( files, titles, descriptions, trackTypes );
								playlist = withTracks.build();
							}
						}
					}
				}
				  
				// The expander can be cancelled from onStartCommand while addTracks or build is
				// running.
				if( ( expander != null ) && expander.isCancelled() )
				{
					/*
					 * The expander was cancelled. Set the status and broadcast it.
					 */
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else
				{
					/*
					 * No playlist results if the expansion was skipped or
					 * produced nothing.
					 */
					if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							/*
							 * The Playlist object itself is not sent with the broadcast;
							 * it is kept in a static field for other components.
							 */
							Audio235126_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( broadcast );
						}
						
						if( saveFiles )
						{
							// Saving follows the EXPANDED broadcast, so receivers may see EXPANDED
							// before SAVED or an ERROR_SAVING broadcast.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
			}
			else
			{
				// EXPAND requires a playlist that was already loaded or expanded; without one the
				// error broadcast carries neither a filename nor an ID.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		else if( ACTION_SAVE.equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Saves the static playlist; if nothing was loaded yet, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
		}
		else if( ACTION_CANCEL.equals( action) )
		{
			// Cancellation is handled in onStartCommand().
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			// Nothing resets this flag, so once set, every later LOAD or EXPAND handled by this
			// instance reports cancellation.
			cancelled = true;
			if( loader != null )
			{
				// The worker thread reads this state after load() returns, which is how a load
				// already in progress ends up as CANCELLED_LOADING.
				loader.state = Playlist.Store.State.CANCELLED;
			}
			if( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand( intent, flags, startId );
	}
}
