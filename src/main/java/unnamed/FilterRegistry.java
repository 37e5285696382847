/*
 * Maps filter keys to title and icon resources and creates filter instances from those keys. Each
 * filterTable row holds a key, a string resource and a drawable resource. createFilter switches on
 * the same keys and has a case for every key in the table.
 */
package unnamed;

import com.ixrerel.picsayfree.R;

public class FilterRegistry {
	
	/**
	 * Row layout: key, title string, icon drawable. The keys are the values callers pass to
	 * createFilter.
	 */
	static final int filterTable[][] = {
		{ 1684632436, R.string.filter_distort, R.drawable.filter_distort },
		{ 1936748404, R.string.filter_spotlight, R.drawable.filter_spotlight },
		{ 1835102827, R.string.filter_marker, R.drawable.filter_marker },
		{ 1885960300, R.string.filter_pixelize, R.drawable.filter_pixelize },
		{ 1651665255, R.string.filter_brightness, R.drawable.filter_brightness },
		{ 1668247156, R.string.filter_contrast, R.drawable.filter_contrast },
		{ 1952804208, R.string.filter_temperature, R.drawable.filter_temperature },
		{ 1953066612, R.string.filter_tint, R.drawable.filter_tint },
		{ 1935766645, R.string.filter_saturation, R.drawable.filter_saturation },
		{ 1668246642, R.string.filter_colorize, R.drawable.filter_colorize },
		{ 1752524064, R.string.filter_hue, R.drawable.filter_hue },
		{ 1868984163, R.string.filter_outoffocus, R.drawable.filter_outoffocus },
		{ 1936746849, R.string.filter_sepia, R.drawable.filter_sepia },
		{ 1768846964, R.string.filter_invert, R.drawable.filter_invert }
	};
	
	/**
	 * Values 0 to 13, one for each filterTable row, in order.
	 */
	public static final int[] filterIds = {
		0,1,2,3,4,5,6,7,8,9,10,11,12,13
	};
	
	/**
	 * Read as filterTable row numbers, these select the hue, saturation, brightness, contrast,
	 * sepia and invert rows.
	 */
	public static final int[] defaultFilters = {
		10, 8, 4, 5, 12, 13
	};
	
	public static Filter createFilter(int param)
	{
		// Each call returns a new instance; a key with no case returns null.
		Filter filter = null;
		switch (param) {
			case 1768846964:
				filter = new InvertFilter();
			break;
			
			case 1868984163:
				filter = new OutOfFocusFilter();
			break;
			
			case 1752524064:
				filter = new HueFilter();
			break;
			
			case 1953066612:
				filter = new TintFilter();
			break;
			
			case 1668247156:
				filter = new ContrastFilter();
			break;
			
			case 1651665255:
				filter = new BrightnessFilter();
			break;
			
			case 1936748404:
				filter = new SpotlightFilter();
			break;
			
			case 1952804208:
				filter = new TemperatureFilter();
			break;
			
			case 1684632436:
				filter = new DistortFilter();
			break;
			
			case 1835102827:
				filter = new ColorMarkFilter();
			break;
			
			case 1885960300:
				filter = new PixelizeFilter();
			break;
			
			case 1935766645:
				filter = new SaturationFilter();
			break;
			
			case 1668246642:
				filter = new ColorizeFilter();
			break;
			
			case 1936746849:
				filter = new SepiaFilter();
			break;
			
			default:
			break;
		}
		return filter;
	}
}
