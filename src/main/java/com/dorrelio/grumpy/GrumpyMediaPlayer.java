/*
 * Holds at most one android MediaPlayer and loads each track from an app asset or a file path.
 * Loading frees the previous player first, then prepares the new one synchronously; on any failure
 * it is released, so no player remains. A completion listener sets a flag that isPlaying reads.
 * Playback calls do nothing without a player, and errors are logged rather than thrown.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

public class GrumpyMediaPlayer
{
    GrumpyMediaPlayer( Context context )
    {
        m_context = context;
    }

    /**
     * Returns true only when the asset was opened and prepared. openFd works only on assets stored
     * uncompressed in the package.
     */
    boolean setAssetSource( String asset_path )
    {
        try
        {
            release();

            m_player = new MediaPlayer();
            m_completed = false;
            m_player.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
                                              {
                                                  @Override
                                                  public void onCompletion( MediaPlayer mp )
                                                  {
                                                      m_completed = true;
                                                  }

                                              } );

            AssetManager asset_manager = m_context.getAssets();
            AssetFileDescriptor asset_fd = asset_manager.openFd( asset_path );
            if( asset_fd != null )
            {
                try
                {
                    // The offset and length pick the asset's bytes out of the package file. Like
                    // the file source below, the descriptor is closed once setDataSource returns.
                    m_player.setDataSource( asset_fd.getFileDescriptor(), asset_fd.getStartOffset(),
                                            asset_fd.getLength() );
                }
                finally
                {
                    asset_fd.close();
                }
                // prepare blocks until the track can start; if it throws, control reaches the
                // catch and ends with the player released.
                m_player.prepare();
                return true;
            }
            else
                Log.e( TAG, "setAssetSource( " + asset_path + "): asset not found" );
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in setAssetSource( " + asset_path + "): " + e.toString() );
        }

        // Reached on every failed load, leaving m_player null so isPlaying returns false.
        release();
        return false;
    }

    boolean setFileSource( String source )
    {
        try
        {
            release();

            m_player = new MediaPlayer();
            m_completed = false;
            m_player.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
                                              {
                                                  @Override
                                                  public void onCompletion( MediaPlayer mp )
                                                  {
                                                      m_completed = true;
                                                  }

                                              } );

            File file = new File( source );
            if( file.exists() )
            {
                // The stream is closed once setDataSource has returned; the player keeps its own
                // copy of the descriptor.
                FileInputStream in = new FileInputStream( file );
                try
                {
                    m_player.setDataSource( in.getFD() );
                }
                finally
                {
                    in.close();
                }
                m_player.prepare();
                return true;
            }
            else
                Log.e( TAG, "setFileSource( " + source + "): asset not found" );
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in setFileSource( " + source + "): " + e.toString() );
        }

        release();
        return false;
    }

    /**
     * Clearing the flag makes a replay after completion count as playing again. Looping is set
     * anew on each call.
     */
    void play( boolean loop )
    {
        try
        {
            m_completed = false;
            m_player.setLooping( loop );
            m_player.start();
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in play: " + e.toString() );
        }
    }

    /**
     * A stopped platform player must be prepared again before it can start, so loading a source
     * again is the way back to playback.
     */
    void stop()
    {
        try
        {
            if( m_player != null )
                m_player.stop();
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in stop: " + e.toString() );
        }
    }

    void pause()
    {
        try
        {
            if( m_player != null )
                m_player.pause();
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in pause: " + e.toString() );
        }
    }

    /**
     * start on a paused player continues from the paused position.
     */
    void resume()
    {
        try
        {
            if( m_player != null )
                m_player.start();
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in resume: " + e.toString() );
        }
    }

    /**
     * Nulling the field makes later calls no-ops, so release may run more than once. The
     * completion flag is left as it was.
     */
    void release()
    {
        try
        {
            if( m_player != null )
                m_player.release();
            m_player = null;
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in release: " + e.toString() );
        }
    }

    /**
     * Per-channel gain, from 0.0 for silence to 1.0 for full volume.
     */
    void setVolume( float left, float right )
    {
        try
        {
            if( m_player != null )
                m_player.setVolume( left, right );
        }
        catch( Throwable e )
        {
            Log.e( TAG, "error in setVolume: " + e.toString() );
        }
    }

    boolean isPlaying()
    {
        // True from source setup or play until completion, so a stopped or paused track still
        // counts as playing; a looping one never completes. Without a player (no source, a failed
        // load or after release) nothing plays.
        return m_player != null && !m_completed;
    }

    private static final String TAG = "GrumpyMediaPlayer";
    private MediaPlayer m_player;
    private Context m_context;
    /**
     * Written by the completion listener; cleared on each load and play.
     */
    private boolean m_completed;
}
