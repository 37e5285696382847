/*
 * Filter whose state is one boolean that starts true. Undo and redo both flip it through
 * resetToOriginal, and canUndo and canRedo read it, so the two alternate.
 */
package unnamed;

/**
 * Filter whose state is a single toggle, flipped by undo and redo
 */
public abstract class ToggleItem extends Filter {
	
	/**
	 * isChanged also reports this flag, so a new item counts as changed.
	 */
	boolean checked = true;
	
	public ToggleItem(int type, int flags) {
		super(type, flags);
	}
	
	@Override
	public boolean showsValueLabel() {return false;};
	
	@Override
	public boolean isCommitOnRelease() {return false;}

	@Override
	public boolean onTouch(boolean pressed, float x, float y) {
		return false;	
	}

    @Override
    public boolean canUndo() {
        return checked;
    }

    @Override
    public boolean canRedo() {
        return !checked;
    }

    @Override
    public void undo() {
        resetToOriginal();
    }

    @Override
    public void redo() {
        resetToOriginal();
    }

	@Override
	public boolean isChanged() {
		return checked;
	}
	
	@Override
	public void resetToOriginal() {
		checked = !checked;
	};
	
	@Override 
	public boolean hasSavedValue() {
		return true;
	}

}
