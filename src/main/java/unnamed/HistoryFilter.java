/*
 * Slider filter whose value runs from -100 to 100, with 0 meaning unchanged, and whose committed
 * values are kept in a two-entry undo history. Subclasses react in onValueChanged, which each
 * value change here calls. historyPos is the current entry, with -1 meaning the original zero
 * value, and historyEnd is the last entry redo can reach. savedPos marks the latest non-zero
 * entry, so resetToOriginal can toggle between the original and that value.
 */
package unnamed;

public abstract class HistoryFilter extends Filter {
	
	private float[] history;
	private int historyEnd;
	private int historyPos;
	private int savedPos;
	float value;
	
	HistoryFilter(int type, int flags) {
		// HAS_SLIDER is always added, so hasSlider is true for every subclass.
		super(type, flags | HAS_SLIDER);
		history = new float[2];
		historyEnd = -1;
		historyPos = -1;
		savedPos = -1;
		value = 0;
	}
	
	@Override
	public boolean showsValueLabel() {
		return false;
	}
	
	@Override
	public boolean isCommitOnRelease() {
		return false;
	}
	
	protected void resetValue() {
		value = 0;
	}
	
	protected abstract void onValueChanged();
	
	@Override
	public boolean setLevel(float newValue) {
		boolean changed = false;
		if (newValue != value) {
			value = newValue;
			onValueChanged();
			changed = true;
		}
		return changed;
	}
	
	@Override
	public boolean onTouch(boolean down, float x, float y) {
		return false;
	}
	
	@Override
	public void onActivated(boolean activated) {
		super.onActivated(activated);
		onValueChanged();
	}
	
	protected void loadHistory(int index) {
		value = history[index];
	}
	
	protected void saveHistory(int index) {
		history[index] = value;
	}
	
	protected void shiftHistory(int pos) {
		float[] history = this.history;
		for (int i = 0; i < pos; i++) {
			history[i] = history[i+1];
		}
	}
	
	protected void pushHistory(boolean append) {
		if (!append)
			return;
		// When both slots are in use, the older entry is dropped by shifting left and savedPos
		// moves with it: history [a, b] plus c gives [b, c], with historyPos still 1.
		if (historyPos == history.length-1) {
			shiftHistory(historyPos);
			if (savedPos >= 0)
				savedPos--;
		} else {
			historyPos++;
		}
		saveHistory(historyPos);
		// A new commit discards any redo entries after it.
		historyEnd = historyPos;
		if (isChanged()) {
			savedPos = historyPos;
		} else if (savedPos >= historyEnd) {
			savedPos = -1;
		}
	}
	
	@Override
	public boolean canUndo() {
		return historyPos >= 0;
	}
	
	@Override
	public boolean canRedo() {
		return historyPos < historyEnd;
	}

	@Override
	public void undo() {
		if (historyPos >= 0) {
			historyPos--;
			if (historyPos >= 0) {
				loadHistory(historyPos);
				if (isChanged()) {
					savedPos = historyPos;
				}
			} else {
				resetValue();
			}
			onValueChanged();
		}
	}
	
	@Override
	public void redo() {
		if (historyPos < historyEnd) {
			historyPos++;
			loadHistory(historyPos);
			if (isChanged()) {
				savedPos = historyPos;
			}
			onValueChanged();
		}
	}
	
	@Override
	public void resetToOriginal() {
		if (historyPos >= 0) {
			// Jumping to the original keeps the entries, so the value can come back: at historyPos
			// 1 with 30, one reset gives 0, and a second reset restores 30 through savedPos.
			historyPos = -1;
			resetValue();
		} else if (savedPos >= 0) {
			historyPos = savedPos;
			loadHistory(historyPos);
		}
		onValueChanged();
	}
	
	@Override
	public boolean isChanged() {
		return value != 0;
	}
	
	@Override
	public boolean hasSavedValue() {
		return savedPos >= 0;
	}
	
	@Override
	public float getMaxValue() {
		return 100;
	}
	
	@Override
	public float getMinValue() {
		return -100;
	}
	
	@Override
	public float getValue() {
		return value;
	}
	
	@Override
	public boolean commitValue() {
		// Commits only a real change: from the original, any non-zero value; otherwise, a value
		// that differs from the current entry.
		pushHistory(historyPos < 0 ? isChanged() : value != history[historyPos]);
		return false;
	}
	
	@Override
	public String getLabel() {
		int val = AppHelpers.floatToFixed(value);
		// Positive values get an explicit plus sign, and zero shows no label.
		return val > 0 ? "+" + val : val < 0 ? String.valueOf(val) : "";
	}
	
	@Override
	public int getLabelColor() {
		int color = 0xffffff;
		int val = AppHelpers.floatToFixed(value);
		// Alpha rises with magnitude: val 50 gives 0x9b + 50 = 205 (0xcd), so the colour is
		// 0xcdffffff; val 0 leaves alpha at 0.
		if (val > 0)
			color |= (0x9b + val) << 24;
		else if (val < 0)
			color |= (0x9b - val) << 24;
		return color;
	}
}
