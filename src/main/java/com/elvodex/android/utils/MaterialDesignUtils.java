/*
 * Holds a fixed palette of sixteen color families and offers three ways to use it. Each family is
 * built once in the static block as an MDColor with a main color, that color's HSV values and an
 * array of shades. Callers read families by list position, or pass any color to findColorByHue or
 * findColorByRgb. Both of those scan the whole list, keep a best and a runner-up match, and may
 * switch to the runner-up at the end. colorTransmition blends two colors channel by channel
 * through interpolate.
 */
package com.elvodex.android.utils;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

public class MaterialDesignUtils {

	/**
	 * One color family: the main color, its hue, saturation and value computed once in the
	 * constructor, and its shade array. toString prints only the main color and HSV, not the id or
	 * shades.
	 */
	public static class MDColor {
		
		/**
		 * Shades in the order written in the static block. Most families have 14 entries, but
		 * brown and blue grey have 10 and grey has 12, so callers must not assume a fixed length.
		 */
		final public int[] colors; 
		final public int color;
		/**
		 * Hue in degrees from 0 up to 360, and saturation and value from 0 to 1, as filled by
		 * Color.colorToHSV. findColorByHue reads the hue and saturation entries.
		 */
		final public float[] hsv;
		/**
		 * Set from one of the MDC_ constants. Nothing in this class looks families up by it, since
		 * lookups go by list position.
		 */
		final public int id;
		
		public MDColor(int c_id,int color, int[] colors){
			id=c_id;
			this.color=color;
			this.colors=colors;
			hsv=new float[3];
			Color.colorToHSV(color, hsv);
		}
		
		@Override
		public String toString() {
			return "{Color="+color+
					", hsv="+"["+hsv[0]+";"+hsv[1]+";"+hsv[2]+"]}";
		}
	}
	
	/**
	 * Ids stored on each MDColor. They are not list positions: the list starts at 0, so red (id 1)
	 * sits at index 0 and orange (id 17) sits at index 15.
	 */
	public static int MDC_RED =1;
	public static int MDC_PINK =2;
	public static int MDC_PURPLE =3;
	public static int MDC_DEEP_PURPLE =4;
	public static int MDC_INDIGO =5;
	public static int MDC_BLUE =6;
	public static int MDC_LIGHT_BLUE =7;
	public static int MDC_CYAN =8;
	public static int MDC_TEAL =9;
	public static int MDC_DEEP_ORANGE =10;
	public static int MDC_BROWN =11;
	public static int MDC_GREY =12;
	public static int MDC_BLUE_GREY=13; 
	public static int MDC_LIGHT_GREEN=14;
	public static int MDC_LIME=15;
	public static int MDC_AMBER =16;
	public static int MDC_ORANGE=17;
	
	/**
	 * Filled once in the static initializer and not changed anywhere else in this class. The order
	 * of the add calls fixes the indexes getMDColor accepts, and the scan order that settles ties
	 * in the two find methods.
	 */
	private static ArrayList<MDColor> sColors;
	
	static {
		// Color.parseColor turns each six-digit literal into an ARGB int with full alpha, so every
		// main color and shade here is opaque.
		sColors=new ArrayList<MaterialDesignUtils.MDColor>();
	
		sColors.add(new MDColor(MDC_RED, Color.parseColor("#e51c23"),
				new int[]{Color.parseColor("#fde0dc"),  
						Color.parseColor("#f9bdbb"),  
						Color.parseColor("#f69988"), 
						Color.parseColor("#f36c60"), 
						Color.parseColor("#e84e40"), 
						Color.parseColor("#e51c23"), 
						Color.parseColor("#dd191d"), 
						Color.parseColor("#902121"), 
						Color.parseColor("#c41411"), 
						Color.parseColor("#7b1611"),
						
						Color.parseColor("#ff7997"),
						Color.parseColor("#ff5177"),
						Color.parseColor("#ff2d6f"),
						Color.parseColor("#e00032")
			} ));
		sColors.add(new MDColor(MDC_PINK,Color.parseColor("#e91e63"), 
				new int[]{Color.parseColor("#fce4ec"), 
						Color.parseColor("#f8bbd0"), 
						Color.parseColor("#f48fb1"), 
						Color.parseColor("#f06292"),
						Color.parseColor("#ec407a"), 
						Color.parseColor("#e91e63"), 
						Color.parseColor("#d81b60"), 
						Color.parseColor("#7f0c39"), 
						Color.parseColor("#ad1457"), 
						Color.parseColor("#4c052b"),
						
						Color.parseColor("#ff80ab"),
						Color.parseColor("#ff4081"), 
						Color.parseColor("#f50057"), 
						Color.parseColor("#c51162")
			} ));
		sColors.add(new MDColor(MDC_PURPLE,Color.parseColor("#9c27b0"), 
				new int[]{Color.parseColor("#f3e5f5"), 
						Color.parseColor("#e1bee7"), 
						Color.parseColor("#ce93d8"), 
						Color.parseColor("#ba68c8"),
						Color.parseColor("#ab47bc"), 
						Color.parseColor("#9c27b0"), 
						Color.parseColor("#8e24aa"), 
						Color.parseColor("#351045"), 
						Color.parseColor("#6a1b9a"), 
						Color.parseColor("#18062e"),
				
						Color.parseColor("#ea80fc"),
						Color.parseColor("#e040fb"),
						Color.parseColor("#d500f9"),
						Color.parseColor("#aa00ff")
			} ));
		sColors.add(new MDColor(MDC_DEEP_PURPLE,Color.parseColor("#673ab7"), 
				new int[]{Color.parseColor("#ede7f6"), 
							Color.parseColor("#d1c4e9"), 
							Color.parseColor("#b39ddb"), 
							Color.parseColor("#9575cd"),
							Color.parseColor("#7e57c2"), 
							Color.parseColor("#673ab7"), 
							Color.parseColor("#5e35b1"), 
							Color.parseColor("#2f1b61"), 
							Color.parseColor("#4527a0"), 
							Color.parseColor("#190e4b"),
							
							Color.parseColor("#b388ff"),
							Color.parseColor("#7c4dff"),
							Color.parseColor("#651fff"),
							Color.parseColor("#6200ea")
			} ));
		sColors.add(new MDColor(MDC_INDIGO,Color.parseColor("#3f51b5"), 
				new int[]{Color.parseColor("#e8eaf6"), 
							Color.parseColor("#c5cae9"), 
							Color.parseColor("#9fa8da"), 
							Color.parseColor("#7986cb"),
							Color.parseColor("#5c6bc0"), 
							Color.parseColor("#3f51b5"), 
							Color.parseColor("#3949ab"), 
							Color.parseColor("#1f296b"), 
							Color.parseColor("#283593"), 
							Color.parseColor("#11164e"),
							
							Color.parseColor("#8c9eff"),
							Color.parseColor("#536dfe"), 
							Color.parseColor("#3d5afe"), 
							Color.parseColor("#304ffe")
			} ));
		sColors.add(new MDColor(MDC_BLUE,Color.parseColor("#5677fc"), 
				new int[]{Color.parseColor("#e7e9fd"), 
							Color.parseColor("#d0d9ff"), 
							Color.parseColor("#afbfff"), 
							Color.parseColor("#91a7ff"),
							Color.parseColor("#738ffe"), 
							Color.parseColor("#5677fc"), 
							Color.parseColor("#4e6cef"), 
							Color.parseColor("#394eb5"), 
							Color.parseColor("#3b50ce"), 
							Color.parseColor("#262f8f"),
							
							Color.parseColor("#a6baff"),
							Color.parseColor("#6889ff"), 
							Color.parseColor("#4d73ff"), 
							Color.parseColor("#4d69ff")
			} ));
		sColors.add(new MDColor(MDC_LIGHT_BLUE,Color.parseColor("#03a9f4"), 
				new int[]{Color.parseColor("#e1f5fe"), 
							Color.parseColor("#b3e5fc"), 
							Color.parseColor("#81d4fa"),
							Color.parseColor("#4fc3f7"), 
							Color.parseColor("#29b6f6"), 
							Color.parseColor("#03a9f4"), 
							Color.parseColor("#039be5"), 
							Color.parseColor("#039be5"),
							Color.parseColor("#0368a5"), 
							Color.parseColor("#0368a5"),
					
							Color.parseColor("#80d8ff"),
							Color.parseColor("#40c4ff"), 
							Color.parseColor("#00b0ff"), 
							Color.parseColor("#0091ea")
			} ));
		sColors.add(new MDColor(MDC_CYAN,Color.parseColor("#00bcd4"), 
				new int[]{Color.parseColor("#e0f7fa"), 
							Color.parseColor("#b2ebf2"), 
							Color.parseColor("#80deea"), 
							Color.parseColor("#4dd0e1"),
							Color.parseColor("#26c6da"), 
							Color.parseColor("#00bcd4"), 
							Color.parseColor("#00acc1"), 
							Color.parseColor("#095a62"), 
							Color.parseColor("#00838f"), 
							Color.parseColor("#023537"),
					
							Color.parseColor("#84ffff"),
							Color.parseColor("#18ffff"), 
							Color.parseColor("#00e5ff"), 
							Color.parseColor("#00b8d4")
			} ));
		sColors.add(new MDColor(MDC_TEAL,Color.parseColor("#009688"), 
				new int[]{Color.parseColor("#e0f2f1"), 
							Color.parseColor("#b2dfdb"), 
							Color.parseColor("#80cbc4"), 
							Color.parseColor("#4db6ac"),
							Color.parseColor("#26a69a"), 
							Color.parseColor("#009688"), 
							Color.parseColor("#00897b"), 
							Color.parseColor("#064e45"), 
							Color.parseColor("#00695c"), 
							Color.parseColor("#042c26"),
							
							Color.parseColor("#a7ffeb"),
							Color.parseColor("#64ffda"), 
							Color.parseColor("#1de9b6"), 
							Color.parseColor("#00bfa5")
			} ));
		sColors.add(new MDColor(MDC_DEEP_ORANGE,Color.parseColor("#ff5722"), 
				new int[]{Color.parseColor("#fbe9e7"), 
							Color.parseColor("#ffccbc"), 
							Color.parseColor("#ffab91"), 
							Color.parseColor("#ff8a65"),
							Color.parseColor("#ff7043"), 
							Color.parseColor("#ff5722"), 
							Color.parseColor("#f4511e"), 
							Color.parseColor("#a93f1e"),
							Color.parseColor("#d84315"), 
							Color.parseColor("#7c270d"),
							
							Color.parseColor("#ff9e80"),
							Color.parseColor("#ff6e40"), 
							Color.parseColor("#ff3d00"), 
							Color.parseColor("#dd2c00")
			} ));
		sColors.add(new MDColor(MDC_BROWN,Color.parseColor("#795548"), 
				new int[]{Color.parseColor("#efebe9"), 
							Color.parseColor("#d7ccc8"), 
							Color.parseColor("#bcaaa4"), 
							Color.parseColor("#a1887f"),
							Color.parseColor("#8d6e63"), 
							Color.parseColor("#795548"), 
							Color.parseColor("#6d4c41"), 
							Color.parseColor("#5d4037"),
							Color.parseColor("#4e342e"), 
							Color.parseColor("#3e2723") 
			} ));
		// Grey's main color has equal channels and so zero saturation. That makes it the only
		// family findColorByHue will match for an input with zero saturation.
		sColors.add(new MDColor(MDC_GREY,Color.parseColor("#9e9e9e"), 
				new int[]{Color.parseColor("#fafafa"), 
							Color.parseColor("#f5f5f5"), 
							Color.parseColor("#eeeeee"), 
							Color.parseColor("#e0e0e0"),
							Color.parseColor("#bdbdbd"), 
							Color.parseColor("#9e9e9e"), 
							Color.parseColor("#757575"), 
							Color.parseColor("#161616"),
							Color.parseColor("#424242"), 
							Color.parseColor("#212121"),
							Color.parseColor("#000000"), 
							Color.parseColor("#ffffff") 
			} ));
		sColors.add(new MDColor(MDC_BLUE_GREY,Color.parseColor("#607d8b"), 
				new int[]{Color.parseColor("#eceff1"), 
							Color.parseColor("#cfd8dc"), 
							Color.parseColor("#b0bec5"), 
							Color.parseColor("#90a4ae"),
							Color.parseColor("#78909c"), 
							Color.parseColor("#607d8b"), 
							Color.parseColor("#546e7a"), 
							Color.parseColor("#3d5059"),
							Color.parseColor("#37474f"), 
							Color.parseColor("#202b30") 
			} ));
		sColors.add(new MDColor(MDC_LIGHT_GREEN,Color.parseColor("#8bc34a"), 
				new int[]{Color.parseColor("#f1f8e9"), 
							Color.parseColor("#dcedc8"), 
							Color.parseColor("#c5e1a5"), 
							Color.parseColor("#aed581"),
							Color.parseColor("#9ccc65"), 
							Color.parseColor("#8bc34a"), 
							Color.parseColor("#7cb342"), 
							Color.parseColor("#384d25"),
							Color.parseColor("#558b2f"), 
							Color.parseColor("#498d2e"),
							
							Color.parseColor("#ccff90"),
							Color.parseColor("#b2ff59"), 
							Color.parseColor("#76ff03"), 
							Color.parseColor("#64dd17")
			} ));
		sColors.add(new MDColor(MDC_LIME,Color.parseColor("#cddc39"), 
				new int[]{Color.parseColor("#f9fbe7"), 
							Color.parseColor("#f0f4c3"), 
							Color.parseColor("#e6ee9c"), 
							Color.parseColor("#dce775"),
							Color.parseColor("#d4e157"), 
							Color.parseColor("#cddc39"), 
							Color.parseColor("#c0ca33"), 
							Color.parseColor("#afb42b"),
							Color.parseColor("#9e9d24"), 
							Color.parseColor("#827717"),
							
							Color.parseColor("#f4ff81"),
							Color.parseColor("#eeff41"), 
							Color.parseColor("#c6ff00"), 
							Color.parseColor("#aeea00") 
			} ));
		sColors.add(new MDColor(MDC_ORANGE,Color.parseColor("#ff9800"), 
				new int[]{Color.parseColor("#fff3e0"), 
							Color.parseColor("#ffe0b2"), 
							Color.parseColor("#ffcc80"), 
							Color.parseColor("#ffb74d"),
							Color.parseColor("#ffa726"), 
							Color.parseColor("#ff9800"), 
							Color.parseColor("#fb8c00"), 
							Color.parseColor("#c76b0c"),
							Color.parseColor("#ef6c00"), 
							Color.parseColor("#b64203"),
							
							Color.parseColor("#ffd180"),
							Color.parseColor("#ffab40"), 
							Color.parseColor("#ff9100"), 
							Color.parseColor("#ff6d00")
			} ));
		
	}
	
	/**
	 * Returns the family at list position id, from 0 to getMDColorsCount()-1. Any other value
	 * makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public static final MDColor getMDColor(int id){
		return sColors.get(id);
	}
	
	public static final int getMDColorsCount(){
		return sColors.size();
	}
	
	/**
	 * Picks the family whose main color has the nearest hue to the given color, measuring hue
	 * distance the short way around the 360 degree circle.
	 */
	public static MDColor findColorByHue(int color){
		float hsv[]=new float[3];
		Color.colorToHSV(color, hsv);
		float hue=hsv[0];
		float dif=0;
		float dif2=0;
		// isFist marks that no family has been accepted yet, so the first one that passes the
		// saturation filter seeds closedColor and dif.
		boolean isFist=true;
		MDColor closedColor = null;
		MDColor sekundView= null;
		for(MDColor c: MaterialDesignUtils.sColors){
			// only compare grey with grey and chromatic with chromatic colors
			if(hsv[1]==0 ? c.hsv[1]==0  : c.hsv[1]!=0)
			 {
				if(isFist){
					if(c!=null){
						closedColor=c;
						// Circular hue distance: for hues 350 and 10 the plain gap is 340, and
						// 360-340 gives 20, so the shorter way round is kept.
						dif=Math.min(Math.abs(hue-c.hsv[0]), 360-Math.abs(hue-c.hsv[0]));
						isFist=false;
						Log.d("MDColor", "dif==: "+dif+"c="+c);
					}
				}else if(c!=null){
					float d=Math.min(Math.abs(hue-c.hsv[0]), 360-Math.abs(hue-c.hsv[0]));
					// A strictly smaller distance takes the lead and pushes the old leader, with
					// its distance, into runner-up. On an equal distance the earlier family keeps
					// the lead.
					if(d<dif && c.hsv[1]!=0 ){
						if(closedColor!=null){
							sekundView=closedColor;
							dif2=dif;
						}
						dif=d;
						closedColor=c;
					}else if(d<dif2 || sekundView==null ){
						sekundView=c;
						dif2=d;
						
					}
				}
			}
		}
		
		
		// When the two hue distances lie within 2 degrees and the saturation gaps to the two
		// families differ by more than 0.1, the runner-up is returned. Example: distances 5 and 6
		// give diffHue 1, and saturation gaps 0.3 and 0.1 give diffSaut 0.2, so sekundView wins.
		// For an input with zero saturation only grey passes the filter, so there is no runner-up
		// and grey is returned.
		if(sekundView!=null && closedColor!=null){
			float diffHue=Math.abs(dif-dif2);
			float diffSaut=Math.abs(Math.abs(hsv[1]-closedColor.hsv[1])-Math.abs(hsv[1]-sekundView.hsv[1]));
			if(diffHue<2&& diffSaut>0.1f){
				closedColor=sekundView;
			}
		}
		
		return closedColor;
	}
	
	/**
	 * Picks the family whose main color int is numerically nearest to the given ARGB int. Channels
	 * are packed as alpha, red, green, blue from high to low bits, so one step of red moves the
	 * int by 65536 and one step of blue by 1. Red differences therefore dominate the score.
	 */
	public static MDColor findColorByRgb(int color){
		int dif=0;
		boolean isFist=true;
		MDColor closedColor = null;
		MDColor sekundView= null;
		for(MDColor c: MaterialDesignUtils.sColors){
			if(isFist){
				if(c!=null){
					closedColor=c;
					dif=Math.abs(color-c.color);
					isFist=false;
				}
			}else if(c!=null){
				int d=Math.abs(color-c.color);
				if(d<dif){
					if(closedColor!=null){
						// The runner-up changes only when a family is pushed out of the lead or
						// when none is set yet. A later family that beats the runner-up but not
						// the leader does not replace it.
						sekundView=closedColor;
					}
					dif=d;
					closedColor=c;
				}else if(sekundView==null){
					sekundView=c;
				}
			}
		}
		
		// The final choice uses plain hue gaps, not circular ones: if the input's hue is closer to
		// the runner-up's hue than to the leader's, the runner-up is returned. Example: an input
		// hue of 10, a leader hue of 350 and a runner-up hue of 40 give gaps of 340 and 30, so the
		// runner-up is picked.
		if(sekundView!=null && closedColor!=null){
			float hsv[]=new float[3];
			Color.colorToHSV(color, hsv);
			float h1=hsv[0];
			float h2=Math.abs(h1-sekundView.hsv[0]);
			float h0=Math.abs(h1-closedColor.hsv[0]);
			if(h2<h0){
				closedColor=sekundView;
			}
		}
		
		return closedColor;
	}
	
	/**
	 * Blends red, green and blue separately. Alpha is not read, and Color.rgb always yields an
	 * opaque color. A ratio of 1 gives colorSt's channels and a ratio of 0 gives colorEnd's.
	 */
	public static int colorTransmition(int colorSt, int colorEnd, float ratio){
		 int red=interpolate(ratio, Color.red(colorSt), Color.red(colorEnd));
		 int green=interpolate(ratio, Color.green(colorSt), Color.green(colorEnd));
		 int blue=interpolate(ratio, Color.blue(colorSt), Color.blue(colorEnd));
		 return Color.rgb(red, green, blue);
	}
	
	 /**
	  * Weights value1 by ratio and value2 by 1-ratio, then the int cast truncates toward zero.
	  * Example: ratio 0.25 with values 200 and 100 gives 50+75=125, and ratio 0.3 with values 10
	  * and 11 gives 3+7.7=10.7, which becomes 10. For ratios from 0 to 1 the result stays between
	  * the two inputs.
	  */
	 public static int interpolate(double ratio, int value1, int value2){
		    return (int)Math.abs((value1 * ratio) + (value2 * (1.0 - ratio))) ;
		  }	

}
