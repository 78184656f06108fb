/*
 * Plays back a recorded run as a translucent figure on a scene2d stage. Once start() is called,
 * each act() moves a nanosecond clock forward. It then advances a frame cursor and an
 * animation-event cursor through the Recording, and interpolates position and pivot between the
 * current and the next recorded frame. It also drives an AnimationController that poses the Rig.
 * draw() renders the posed Rig at reduced alpha unless the figure is a ghost, paused, hidden or
 * not yet started.
 */
package game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import scene.AnimationClip;
import scene.AnimationController;
import scene.AnimationSetup;
import scene.Rig;
import scene.RigRenderer;

public class PlayerActor extends Actor {
	// Rendering
	private Rig sprite;
    private RigRenderer spriteRenderer;
    private AnimationController effects;
    
    // Replay
    private Recording replay;
    
    // Playback time in nanoseconds
    private long time;
    
    /**
     * Index of the recorded frame at or before the clock; each frame takes six floats in
     * replay.transforms. This index and eventIndex only move forward, so setting an earlier time
     * with setTime does not rewind them.
     */
    private int frameIndex;
    private int eventIndex;
    
    /**
     * Pivot interpolated from transform slots 2 and 3; it is exposed through the getters and not
     * used by draw().
     */
    private float pivotX;
    private float pivotY;
    
    private boolean notStarted = true;
    private boolean flipped;
    /**
     * Taken from bit 1 of the current frame's flag slot; a ghost frame is not drawn.
     */
    private boolean ghost;
    private boolean paused;
    private boolean hidden;
    
	// Get effect controller
	public AnimationController getEffects() {
		return effects;
	}
    
    // Linear interpolation
    private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}
    
	// Getter for x coordinate of pivot
    public float getPivotX() {
    	return pivotX;
    }
    
	// Getter for y coordinate of pivot
    public float getPivotY() {
    	return pivotY;
    }
    
    // Getter for flipped
    public boolean isFlipped() {
    	return flipped;
    }
    
    // Constructor
	public PlayerActor(
			LevelData levelData,
			SaveData.Character character,
			Recording replay,
			AnimationSetup state,
			float width,
			float height) {
		
		LevelData.ItemAsset asset = null;
		
		// Rooster and golden fox have their own item definitions; any other character, or a level
		// lacking those definitions, falls back to the generic player asset.
		if (character == SaveData.Character.ROOSTER) {
			asset = levelData.itemDefs.get("player_rooster");
		} else if (character == SaveData.Character.GOLDEN_FOX) {
			asset = levelData.itemDefs.get("player_golden");
		}
				
		if (asset == null) {
			asset = levelData.itemDefs.get("player");
		}
				
		// Without any player asset the constructor stops here, leaving the rig, renderer, effects
		// and replay null.
		if (asset == null) {
			return;
		}
	
		sprite = new Rig(asset.atlas);
        spriteRenderer = new RigRenderer();
        spriteRenderer.setPremultipliedAlpha(true);
        
        effects = new AnimationController(state);
        
        setWidth(width);
        setHeight(height);
        
        this.replay = replay;
	}
	
	// Check if player has finished
	public boolean isFinished() {
		// The last frame has been reached, or frame data ran out and frameIndex was moved past it.
		return frameIndex >= replay.times.length - 1;
	}
	
	// Check if this is a ghost player
	public boolean isGhost() {
		return ghost;
	}
	
	// Advance time
	private void advance(float deltaTime) {
		// Advance playback clock
		time += 1000000000.0 * deltaTime;
		
		// Stops at the first frame whose successor is not earlier than the clock, and never passes
		// the final frame, so frameIndex + 1 stays a valid frame for interpolation.
		while (frameIndex < replay.times.length - 1 && replay.times[frameIndex + 1] < time) {
			frameIndex++;
		}
		
		while (eventIndex < replay.animationTimes.length && replay.animationTimes[eventIndex] < time) {
			
			// The loop flag is carried in the lowest bit of the event's timestamp, so an odd time
			// means a looping clip.
			boolean loop = (replay.animationTimes[eventIndex] & 1) > 0;
			
			float delay = replay.animationDelays[eventIndex];
			
			AnimationClip animation = replay.animations[eventIndex];
			
			// Queue animation
			if (delay == 0) {
				effects.setAnimation(0, animation , loop);
			} else {
				effects.addAnimation(0, animation, loop, delay);
			}
			
			eventIndex++;
		}
	}
	
	// Act
	@Override
	public void act(float delta) { 
		// Until start() is called, neither the clock nor the cursors move.
		if (notStarted) {
			return;
		}
		
		advance(delta);
		
		// Update player location
    	if (frameIndex < this.replay.times.length - 1) {    		
    		// Fraction of the way from the current frame to the next one. For example, frames at 0
    		// and 20,000,000 ns with the clock at 5,000,000 give r = 0.25, putting x a quarter of
    		// the way from x0 to x1.
    		float r = (float) (time - this.replay.times[frameIndex]) / (this.replay.times[frameIndex + 1] - this.replay.times[frameIndex]);
    		
    		try {
	    		float x0 = this.replay.transforms[frameIndex * 6];
	    		float y0 = this.replay.transforms[frameIndex * 6 + 1];
	    		float x1 = this.replay.transforms[(frameIndex + 1) * 6 + 0];
	    		float y1 = this.replay.transforms[(frameIndex + 1) * 6 + 1];
	    		// Rotation and the flag word come from the current frame only and are not
	    		// interpolated.
	    		float rotation = this.replay.transforms[frameIndex * 6 + 4];
	    		int flips = (int) this.replay.transforms[frameIndex * 6 + 5];
	    		
	    		this.flipped = (flips & 1) != 0;
	    		this.ghost = (flips & 2) != 0;
	    		
	    		setPosition(lerp(x0, x1, r), lerp(y0, y1, r));
	    		
	    		setRotation(rotation);
	    		
	    		sprite.setFlipped(flipped);
	    		
	    		float px0 = this.replay.transforms[frameIndex * 6 + 2];
	    		float py0 = this.replay.transforms[frameIndex * 6 + 3];
	    		float px1 = this.replay.transforms[(frameIndex + 1) * 6 + 2];
	    		float py1 = this.replay.transforms[(frameIndex + 1) * 6 + 3];
	    		
	    		pivotX = lerp(px0, px1, r);
	    		pivotY = lerp(py0, py1, r);
    		} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				
				// Pushing frameIndex past the end makes isFinished() true and stops any further
				// updates in act().
				frameIndex = this.replay.times.length;
				
				return;
			}
    		
    		// The effects advance by the speed value recorded for the current frame, not by delta.
    		effects.update(replay.animationSpeeds[frameIndex]);
    		effects.apply(sprite);
    	}
	}
	
	// Draw
	@Override
	public void draw (Batch batch, float parentAlpha) {
		if (ghost || notStarted || paused || hidden) {
        	return;
        }
		
		Color color = getColor();
		
		// Drawn at 40% of the actor's alpha combined with the parent's.
		sprite.getColor().set(color.r, color.g, color.b, color.a * parentAlpha * 0.4f);
    	
        // The rig is placed at the horizontal centre of the actor's box and at its bottom edge.
        sprite.setX(getX() + getWidth() / 2);
        sprite.setY(getY());
        
        sprite.getRoot().setRotation(getRotation());
        
        sprite.updateTransform();
        
        spriteRenderer.draw(batch, sprite);
	}
	
	// Set paused
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	// Set hidden
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	// Set time
	public void setTime(long time) {
		this.time = time;
	}
	
	// Start playback
	public void start() {
		this.notStarted = false;
	}
}
