/*
 * Plain holder for one effect setting: name, allowed range, default value and enabled flag, with
 * delay fixed at 500 by the constructor.
 */
package audio.effects;

public class EffectItem {
	public String name; 
	public int minValue; 
	public int maxValue; 
	public int defaultValue;
	public boolean enabled;
	public int delay;
	
	public EffectItem(String name, int minValue, int maxValue, int defaultValue, boolean enabled)
	{
		this.name = name;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defaultValue = defaultValue;
		this.enabled = enabled;
		this.delay = 500;
	}
}
