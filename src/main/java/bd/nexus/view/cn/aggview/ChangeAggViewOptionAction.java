/*
 * Swing action that picks one aggregate-view display mode: its label is the mode's display name,
 * firing it passes the mode to the supplied consumer, and respondToViewChanges keeps its selected
 * state in step with the active mode.
 */
package bd.nexus.view.cn.aggview;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

class ChangeAggViewOptionAction extends AbstractAction
{
	private final String name;
	private final AggViewDisplayMode displayMode;
	private final Consumer<AggViewDisplayMode> changeAction;

	ChangeAggViewOptionAction
	(
		AggViewDisplayMode
			displayMode,
		Consumer<AggViewDisplayMode>
			changeAction
	)
	{
		this.name = displayMode.getDisplayName();
		this.displayMode = displayMode;
		this.changeAction = changeAction;

		// NAME is the label that buttons and menu items built from this action show.
		this.putValue( NAME, this.name );
	}

	@Override public void actionPerformed( ActionEvent e )
	{
		changeAction.accept( displayMode );
	}

	//Marks this action selected only when the given mode is its own display mode
	void respondToViewChanges( AggViewDisplayMode mode )
	{
		if( mode == displayMode )
			this.putValue( SELECTED_KEY, true );
		else
			this.putValue( SELECTED_KEY, false );
	}

	public String getName()
	{ return name; }
}
