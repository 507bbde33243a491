/*
 * Keeps each child's Z index equal to its position in the child list, so touch handling can find
 * the topmost sprite under a point and raise entities to the top. attachChild gives a new child
 * the next free index. checkOverlap picks the highest-indexed sprite that contains the touch. Both
 * setHighestDepth variants reassign indices and then call sortChildren so list order follows the
 * new indices.
 */
package com.lanlelin.cardgames.engine.view;

import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;

public class CustomSceneView extends Scene {
		
	@Override
	public void attachChild(IEntity pEntity) {
		// While mChildren is still null the child keeps its existing Z index. Otherwise it gets
		// the current child count, e.g. with three children it gets 3, which is its position once
		// added.
		if (mChildren != null) {
			pEntity.setZIndex(mChildren.size());
		}
		super.attachChild(pEntity);
	}
	
	/**
	 * Returns the given entity unchanged when it already holds the top index or when no sprite
	 * contains the point. Otherwise returns the child with the highest Z index among sprites whose
	 * box, edges included, contains the touch. The box is built from getX/getY plus width and
	 * height.
	 */
	public IEntity checkOverlap(IEntity entity, final float touchX, final float touchY) {
		if (!isHighestDepth(entity)) {
			final ArrayList<IEntity> collisionCandidates = new ArrayList<IEntity>();
			for (int i = 0, count = mChildren.size(); i < count; i++) {
				if (mChildren.get(i) instanceof Sprite) {
					final Sprite sprite = (Sprite) mChildren.get(i);
					if ((touchX >= sprite.getX() && touchX <= sprite.getX() + sprite.getWidth()) && (touchY >= sprite.getY() && touchY <= sprite.getY() + sprite.getHeight())) {
						collisionCandidates.add(sprite);
					}
				}
			}
			if (collisionCandidates.size() > 0) {
				int indexOfHighestEntity = collisionCandidates.get(0).getZIndex();
				for (int i = 0; i < collisionCandidates.size(); i++) {
					indexOfHighestEntity = Math.max(indexOfHighestEntity, collisionCandidates.get(i).getZIndex());
				}
				// Looks the child up by list position, which relies on Z indices matching
				// positions after the last sortChildren.
				entity = getEntityAtZIndex(indexOfHighestEntity);
			}
		}
		return entity;
	}

	/**
	 * Only the map's keys are used. They take the top indices in the HashMap's iteration order,
	 * and then the other children are packed downward from the end of the list. Example: A0 B1 C2
	 * D3 E4 with keys B and D gives B4, D3 (or the reverse) and newZ 2. Then E becomes 2, C
	 * becomes 1 and A stays 0.
	 */
	public void setHighestDepth(HashMap<IEntity, IEntity> hash) {
		int newZ = mChildren.size() - 1;
		for (IEntity serialKey : hash.keySet()) {
			serialKey.setZIndex(newZ);
			newZ = newZ - 1;
		}
		for (int i = mChildren.size() - 1; i >= 0; i--) {
			Entity entity = (Entity) mChildren.get(i);
			if (!hash.containsKey((IEntity) entity) && entity.getZIndex() >= newZ) {
				entity.setZIndex(newZ);
				newZ = newZ - 1;
			}
		}
		sortChildren();
	}

	/**
	 * Moves one entity to the last index and shifts every child above its old index down by one,
	 * so indices stay gapless. Example with four children and the entity at 1: it becomes 3, and
	 * the children at 2 and 3 become 1 and 2.
	 */
	public void setHighestDepth(IEntity entity) {
		if (!isHighestDepth(entity)) {
			int oldZ;
			int newZ = mChildren.size() - 1;
			oldZ = entity.getZIndex();
			entity.setZIndex(newZ);
			for (int i = 0, count = mChildren.size(); i < count; i++) {
				Entity e = (Entity) mChildren.get(i);
				if (!e.equals(entity) && e.getZIndex() > oldZ) {
					e.setZIndex(e.getZIndex() - 1);
				}
			}
			sortChildren();
		}
	}

	/**
	 * True when the entity holds the last index, size minus one.
	 */
	private boolean isHighestDepth(final IEntity pEntity) {
		return (pEntity.getZIndex() == mChildren.size() - 1);
	}

	private IEntity getEntityAtZIndex(final int pZIndex) {
		return mChildren.get(pZIndex);
	}

}
