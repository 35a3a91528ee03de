/*
 * Represents one detected spot as a detection Particle, extended with its channel, frame and slice
 * position, its track number, a link cost, and references to the previous and next spot of its
 * track. Spots are built either from a Particle, copying its position, moments and score, or from
 * explicit values. The flag fields start in NOT_SET states until later steps set them. toDefault
 * and wipeLinkInformation clear state at two depths. The distance and link-module helpers work in
 * the x-y plane only, and isInValidTrack combines the track filter flag with the track number.
 */
package fntd.core.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

public class FNTDtrackSpot extends Particle implements Serializable {
	public int trackSpotId = 0;
	public int trackNo = 0;
	public int channelIdx = 0, sliceIdx = 0, frameIdx = 0;
	
	public float lxh = 0, lyh = 0, lzh = 0;
		
	/**
	 * Starting at Float.MAX_VALUE means any finite candidate cost compares lower.
	 */
	public float cost = Float.MAX_VALUE;
	
	/**
	 * A neighbour is addressed by slice index plus spot number, and -1 in both means no neighbour
	 * is linked.
	 */
	public int prevTrackSpotSliceIdx = -1;
	public int prevTrackSpotNo = -1;
	public int nextTrackSpotSliceIdx = -1;
	public int nextTrackSpotNo = -1;

	// flag trackspot realted to the critical linking distance
	public int belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
	/**
	 * The values run from -1 to 1, so a value plus one indexes BELOW_CRITICAL_DISTANCE_LABEL; for
	 * example, YES (1) maps to index 2, "Yes".
	 */
	public static final int BELOW_CRITICAL_DISTANCE_NOT_SET = -1;
	public static final int BELOW_CRITICAL_DISTANCE_NO = 0;
	public static final int BELOW_CRITICAL_DISTANCE_YES = 1;
	public static final String[] BELOW_CRITICAL_DISTANCE_LABEL = {
			"Not set yet", "No", "Yes"};
	
	// filtering of unlikely trackspots
	public int filteredTrackspot = FILTERED_TRACKSPOT_NOT_SET;
	public static final int FILTERED_TRACKSPOT_NOT_SET = -1;
	public static final int FILTERED_TRACKSPOT_NO = 0;
	public static final int FILTERED_TRACKSPOT_YES_M0 = 1;
	public static final int FILTERED_TRACKSPOT_YES_M2 = 4;
	public static final String[] FILTERED_TRACKSPOT_LABEL = {
		"Not set yet","No","Yes"
		};
	public static final String[] FILTERED_TRACKSPOT_REASON_LABEL = {
			"m0","m2"
			};
	
	// filtering by track-related metrics
	public int filteredTrack = FILTERED_TRACK_NOT_SET;
	/**
	 * For NOT_SET (-2), NOT_APPLICABLE (-1) and NO (0), the value plus two indexes
	 * FILTERED_TRACK_LABEL. The reason values 1, 2 and 4 are distinct powers of two.
	 */
	public static final int FILTERED_TRACK_NOT_SET = -2;
	public static final int FILTERED_TRACK_NOT_APPLICABLE = -1;
	public static final int FILTERED_TRACK_NO = 0;
	public static final int FILTERED_TRACK_YES_MAX_TRACKSPOTS = 1;
	public static final int FILTERED_TRACK_YES_MAX_SLICES = 2;
	public static final int FILTERED_TRACK_YES_ALL_BELOW_CRIT = 4;
	public static final String[] FILTERED_TRACK_LABEL = {
			"Not set yet", "Not applicable", "No", "Yes"
		};
	public static final String[] FILTERED_TRACK_REASON_LABEL = {
			"trackspots","slices","all < crit dist"
		};
	
	// tracking-related constants
	public static final int NO_TRACK_ASSIGNED = 0;
	public static final String[] TRACK_NO_LABEL = {
			"No track assinged"};

    /**
     * Channel, frame, slice, spot id and track number all start at 0, and the flags start as
     * NOT_SET.
     */
    public FNTDtrackSpot(Particle p) {
        this(0, 0, 0, 0, 0,
        		BELOW_CRITICAL_DISTANCE_NOT_SET, FILTERED_TRACKSPOT_NOT_SET, FILTERED_TRACK_NOT_SET,
				p.iX, p.iY, p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4, p.nonParticleDiscriminationScore);
        // This runs after the delegating call, which Java requires to come first. The particle's
        // frame is kept through setFrame, while frameIdx stays 0.
        this.setFrame(p.getFrame());
    }
	
    /**
     * Each double argument is narrowed to a float field, so precision beyond float is lost.
     */
    public FNTDtrackSpot(
    			int channelIdx, int frameIdx, int sliceIdx, int trackSpotNo, int trackNo, 
    			int belowCriticalDistance, int filteredTrackspot, int filteredTrack,
    			double x, double y, double lx, double ly, 
    			double m0, double m1, double m2, double m3, double m4,
    			double nonParticleDiscriminationScore) {
    	this.channelIdx = channelIdx;
    	this.frameIdx = frameIdx;
    	this.sliceIdx = sliceIdx;
    	this.trackSpotId = trackSpotNo;
    	this.trackNo = trackNo;
    	this.belowCriticalDistance = belowCriticalDistance;
    	this.filteredTrackspot = filteredTrackspot;
    	this.filteredTrack = filteredTrack;

        this.iX = (float) x;
        this.iY = (float) y;
        this.lx = (float) lx;
        this.ly = (float) ly;
        this.m0 = (float) m0;
        this.m1 = (float) m1;
        this.m2 = (float) m2;
        this.m3 = (float) m3;
        this.m4 = (float) m4;
        this.nonParticleDiscriminationScore = (float) nonParticleDiscriminationScore;
    }

	/**
	 * Track number, flags and links are left untouched.
	 */
	public void setIndex(int channelIdx, int frameIdx, int sliceIdx, int trackspotIdx) {
		this.channelIdx = channelIdx;
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotId = trackspotIdx;
	}
    
    /**
     * This is a fuller reset than wipeLinkInformation: it also clears both detection filter flags
     * and the link vectors lx, ly, lz and lxh, lyh, lzh.
     */
    public void toDefault() {
    	this.trackNo = NO_TRACK_ASSIGNED;
    	
    	this.belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
    	this.filteredTrackspot = FILTERED_TRACKSPOT_NOT_SET;
    	this.filteredTrack = FILTERED_TRACK_NOT_SET;

        this.cost = Float.MAX_VALUE;
        this.prevTrackSpotNo = -1;
        this.prevTrackSpotSliceIdx = -1;
        this.nextTrackSpotNo = -1;
        this.nextTrackSpotSliceIdx = -1;

        this.lxh = 0;
		this.lyh = 0;
		this.lzh = 0;

        this.lx = 0;
        this.ly = 0;
        this.lz = 0;
    }
    
    /**
     * Only track membership, the track filter, the cost and the neighbour references are reset.
     * belowCriticalDistance, filteredTrackspot and the link vectors are kept.
     */
    public void wipeLinkInformation() {
    	this.trackNo = NO_TRACK_ASSIGNED;
    	
    	this.filteredTrack = FILTERED_TRACK_NOT_SET;

        this.cost = Float.MAX_VALUE;
        this.prevTrackSpotNo = -1;
        this.prevTrackSpotSliceIdx = -1;
        this.nextTrackSpotNo = -1;
        this.nextTrackSpotSliceIdx = -1;
    }

    /**
     * distance from given particle
     *
     * @param p source
     * @return distance
     */
    public float distance(FNTDtrackSpot p) {
        return (float) Math.sqrt(this.distanceSq(p));
    }

    /**
     * the distance squared from given particle
     *
     * @param p source
     * @return squared distance
     */
    public float distanceSq(FNTDtrackSpot p) {
        // Only iX and iY enter, so spots in different slices at the same x-y position are at
        // distance 0. For example, (0,0) and (3,4) give 25, and distance returns 5.
        return (float) (Math.pow(p.iX - this.iX, 2) + Math.pow(p.iY - this.iY, 2));
    }

	/**
	 * @return linking module
	 */
	public float linkModule() {
		return (float) Math.sqrt(this.linkModuleSq());
	}

	/**
	 * @return squared linking module
	 */
	public float linkModuleSq() {
		// lz is not included.
		return this.lx * this.lx + this.ly * this.ly;
	}

	/**
	 * @return transformed linking module
	 */
	public float linkModuleH() {
		return (float) Math.sqrt(this.linkModuleHSq());
	}

	/**
	 * @return squared transformed linking module
	 */
	public float linkModuleHSq() {
		return this.lxh * this.lxh + this.lyh * this.lyh;
	}
	
	public boolean match(Particle aParticle) {
		// Uses exact float equality on position, including iZ, and on the moments m0 to m4. The
		// discrimination score and the index fields are not compared.
		if ((this.iX == aParticle.iX) && (this.iY == aParticle.iY) && (this.iZ == aParticle.iZ)
			&& (this.m0 == aParticle.m0) && (this.m1 == aParticle.m1) && (this.m2 == aParticle.m2)
			&& (this.m3 == aParticle.m3) && (this.m4 == aParticle.m4))
			return true;

		return false;
	}
	
	/**
	 * result says if this trackspot is part of a valid track
	 * 
	 * @return true if associated with valid track
	 */
	public boolean isInValidTrack() {
   		// Both conditions must hold. A track filter of NOT_SET (-2), NOT_APPLICABLE or any YES
   		// reason gives false, and so does trackNo 0.
   		if (this.filteredTrack == FNTDtrackSpot.FILTERED_TRACK_NO && this.trackNo != FNTDtrackSpot.NO_TRACK_ASSIGNED)
   			return true;
   		
   		return false;
	}

}
