package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////
//	Class
///////////////////////////////////////////////////////////////////

public class DelayAnchor
{

//	Anchor Group
	ModelType			mode ;

//	Model Group
	DelayModel			grid ;

//	Uphole Group
	com.BrasaLin.Refraction.Uphole.UpholeData 			upholeData ;

//	Listener Group
	ArrayList<DelayModelListener> listeners	= new ArrayList<DelayModelListener> () ;

//	Anchor Group
	TraceDataModel[] data = new TraceDataModel[4] ;

	NodeType[] allKinds ;
	NodeType[] kinds ;
	NodeType[] checkKinds ;
	Boolean			autoEnabled = false ;
	Boolean			manualEnabled = true ;
	int				index = -1 ;
	Boolean			visible = true ;
	String			note = "" ;
	LayerValueReader	valueReader ;

	/** message sent to the listeners when the layer was shown or hidden */
	public static final String VISIBILITY_CHANGED = "visible" ;

//	Anchor Group
	double[]        primary ;
	double[]        secondary ;

//	Anchor Group
	double[]       primaryAux ;
	double[]       secondaryAux ;

//	Anchor Group
	boolean[]         shotFlags ;
	boolean[]         receiverFlags ;
	boolean[]         shotActive ;
	boolean[]         receiverActive ;
	boolean[]         shotRefracting ;
	boolean[]         receiverRefracting ;

//	Uphole Group
	float[] depths = null ;
	float[] values = null ;

///////////////////////////////////////////////////////////////////
//	Constructor
///////////////////////////////////////////////////////////////////

	public DelayAnchor (ModelType mode, DelayModel grid)
	{
		try
		{
			int shotCount ;
			int receiverCount ;

			//	Initialize Model
			this.mode = mode ;
			this.grid = grid ;

			//	Register the Model as a Listener
			if (this.grid != null) addListener (this.grid) ;


			//	Get Data Model Instances
			data[0] = new TraceDataModel (NodeType.Elevation, this.grid, this) ;
			data[1] = new TraceDataModel (NodeType.Velocity, this.grid, this) ;
			data[2] = new TraceDataModel (NodeType.DelayTime, this.grid, this) ;
			data[3] = new TraceDataModel (NodeType.Thickness, this.grid, this) ;
			updateKinds () ;

			//	Configure
			shotCount		= com.BrasaLin.Refraction.RefractionSession.getInstance().shotTable().row_count() ;
			receiverCount	= com.BrasaLin.Refraction.RefractionSession.getInstance().receiverTable().row_count() ;

			//	Allocate Arrays
			primary				= new double[shotCount] ;
			secondary			= new double[receiverCount] ;

			primaryAux			= new double[shotCount] ;
			secondaryAux		= new double[receiverCount] ;

			shotFlags			= new boolean	[shotCount] ;
			receiverFlags		= new boolean	[receiverCount] ;
			shotActive			= new boolean	[shotCount] ;
			receiverActive		= new boolean	[receiverCount] ;
			shotRefracting		= new boolean	[shotCount] ;
			receiverRefracting	= new boolean	[receiverCount] ;

			//	Loop for Shots
			for (int i = 0; i < shotCount; i++)
			{
				//	Clear all of the Shots
				shotFlags[i] = false ;
				shotActive[i] = false ;
				shotRefracting[i] = false ;
			}

			//	Loop for Receivers
			for (int i = 0; i < receiverCount; i++)
			{
				//	Clear all of the Receivers
				receiverFlags[i] = false ;
				receiverActive[i] = false ;
				receiverRefracting[i] = false ;
			}
		}
		catch (Exception exception) {ExceptionMonitor.add (exception) ; }
	}


	public DelayAnchor (ModelType mode, DelayModel grid, int index)
	{
		try
		{
			int shotCount ;
			int receiverCount ;

			//	Initialize Model
			this.index	= index ;
			this.mode	= mode ;
			this.grid	= grid ;

			//	Register the Model as a Listener
			if (this.grid != null) addListener (this.grid) ;

			//	Get Data Model Instances
			data[0] = new TraceDataModel (NodeType.Elevation, this.grid, this, index) ;
			data[1] = new TraceDataModel (NodeType.Velocity, this.grid, this, index) ;
			data[2] = new TraceDataModel (NodeType.DelayTime, this.grid, this, index) ;
			data[3] = new TraceDataModel (NodeType.Thickness, this.grid, this, index) ;
			updateKinds () ;

			//	Configure
			shotCount		= grid.getShotCount () ;
			receiverCount	= grid.getReceiverCount () ;

			//	Allocate Arrays
			primary				= new double[shotCount] ;
			secondary			= new double[receiverCount] ;

			primaryAux			= new double[shotCount] ;
			secondaryAux		= new double[receiverCount] ;

			shotFlags			= new boolean	[shotCount] ;
			receiverFlags		= new boolean	[receiverCount] ;
			shotActive			= new boolean	[shotCount] ;
			receiverActive		= new boolean	[receiverCount] ;
			shotRefracting		= new boolean	[shotCount] ;
			receiverRefracting	= new boolean	[receiverCount] ;

			//	Loop for Shots Flags
			for (int i = 0; i < shotCount; i++)
			{
				//	Flag every Shot
				shotFlags[i] = true ;

				//	Base Anchors are inactive
				if (this.mode == ModelType.Base) shotActive[i] = false ;
				else								shotActive[i] = true ;

				//	Only the Refracting Nodes can have a Delay Time
				if (this.mode == ModelType.Refracting)	shotRefracting[i] = true ;
				else									shotRefracting[i] = false ;
			}

			//	Loop for Receivers Flags
			for (int i = 0; i < receiverCount; i++)
			{
				//	Flag every Receiver
				receiverFlags[i] = true ;

				//	Base Anchors are inactive
				if (this.mode == ModelType.Base) receiverActive[i] = false ;
				else											receiverActive[i] = true ;

				//	Only Refracting Nodes can have a Delay Time
				if (this.mode == ModelType.Refracting)	receiverRefracting[i] = true ;
				else									receiverRefracting[i] = false ;
			}
		}
		catch (Exception exception) {ExceptionMonitor.add (exception) ; }
	}

	public void reset ()
	{
		if (primary == null)				return ;
		if (secondary == null)				return ;

		//	Loop For Primary
		for (int i = 0; i < primary.length; i++) primary[i] = 0.0 ;

		//	Loop For Secondary
		for (int i = 0; i < secondary.length; i++) secondary[i] = 0.0 ;
	}

///////////////////////////////////////////////////////////////////
//	Get/Set Accessors
///////////////////////////////////////////////////////////////////

	public double getPrimary (int v) {return primary[v] ; }

	public void setPrimary (int v, double value) {primary[v] = value  ; }


	public double getSecondary (int v) {return secondary[v] ; }

	public void setSecondary (int v, double value) {secondary[v] = value  ; }


	public Boolean getRefracting (int v, Boolean shot) throws Exception
	{
		try
		{
			//	Branch On Shot
			if (shot) return getShotRefracting (v) ;
		}
		//	Catch Exception
		catch (Exception exception) {throw exception ; }

		//	Get Receiver Refracting
		return getReceiverRefracting (v) ;
	}

	public void setRefracting (int v, Boolean shot, Boolean refracting) throws Exception
	{
		try
		{
			//	Branch For the Shot
			if (shot)
			{
				//	Set the Shot
				setShotRefracting (v, refracting) ;

				//	Completed
				return ;
			}

			//	Set the Receiver
			setReceiverRefracting (v, refracting) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}


	public Boolean getActive (int v, Boolean shot) throws Exception
	{
		try
		{
			//	Check Input
			if (shot)	return getShotActive (v) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}

		//	Return the Receiver Data
		return getReceiverActive (v) ;
	}

	public void setActive (int v, Boolean shot, Boolean value) throws Exception
	{
		try
		{
			//	Check for a Shot
			if (shot)
			{
				//	Set the Shot
				setShotActive (v, value) ;

				//	Completed
				return ;
			}

			//	Set the Receiver
			setReceiverActive (v, value) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}


	public Boolean getFlag (int v, Boolean shot) throws Exception
	{
		try
		{
			//	Check Arguments
			if (shot)	return getShotFlag (v) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}

		//	Return the Receiver Flag
		return getReceiverFlag (v) ;
	}

	public void setFlag (int v, Boolean shot, Boolean f) throws Exception
	{
		try
		{
			//	Check Arguments
			if (shot)
			{
				setShotFlag (v, f) ;

				return ;
			}

			setReceiverFlag (v, f) ;
		}

		//	Catch Exception
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}


	public Boolean getShotRefracting (int v) {return shotRefracting		[v] ; }
	public void setShotRefracting (int v, Boolean b) {shotRefracting			[v] = b ; }


	public Boolean getReceiverRefracting (int v) {return receiverRefracting	[v] ; }
	public void setReceiverRefracting (int v, Boolean b) {receiverRefracting	[v] = b ; }


	public Boolean getShotFlag (int v) {return shotFlags [v] ; }
	public void setShotFlag (int v, Boolean b) {shotFlags [v] = b ; }


	public Boolean getReceiverFlag (int v) {return receiverFlags [v] ; }
	public void setReceiverFlag (int v, Boolean b) {receiverFlags [v] = b ; }


	public Boolean getShotActive (int v) {return shotActive [v] ; }
	public void setShotActive (int v, Boolean b) {shotActive [v] = b ; }


	public Boolean getReceiverActive (int v) {return receiverActive [v] ; }
	public void setReceiverActive (int v, Boolean b) {receiverActive [v] = b ; }

///////////////////////////////////////////////////////////////////
//	Methods
///////////////////////////////////////////////////////////////////

	public double getNextVelocity (int p, Boolean shot) throws Exception
	{
		try
		{
			int count		= grid.getAnchorCount () ;
			int nextIndex	= index + 1 ;

			try
			{
				//	Check Anchor Type
				if (mode == ModelType.Base) throw new Exception (MESSAGES[8]) ;
			}
			catch (Exception e) {throw e ; }

			try
			{
				//	Check Index
				if (nextIndex >= count) throw new Exception (MESSAGES[14]) ;
			}
			catch (Exception e) {throw e ; }

			//	Get Next Anchor
			DelayAnchor next = grid.getAnchor (nextIndex) ;

			//	Return Velocity
			return next.getVelocity (p, shot) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}

	public double getBelowDepth (int p, Boolean shot) throws Exception
	{
		try
		{
			double elevation	= getElevation (p, shot) ;
			double delayTime	= grid.getTotalDelay (p, shot) ;

			//	Return Difference
			return delayTime - elevation ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}

	public double getPreviousElevation (int p, Boolean shot) throws Exception
	{
		try
		{
			int index		= getPosition () ;
			int previousIndex = index - 1 ;
			DelayAnchor previous ;

			//	Base Case
			if (previousIndex < 0) return grid.getTotalDelay (p, shot) ;

			//	Get Previous Anchor
			previous = grid.getAnchor (previousIndex) ;

			//	Get Previous Elevation
			return previous.getElevation (p, shot) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}

	public double getElevation (int p, Boolean shot) throws Exception
	{
		try
		{
			//	Validate Input
			Boolean active = getActive (p, shot) ;

			try
			{
				//	Check Value
				if (!active) throw new Exception (MESSAGES[1] + Integer.toString(p) + MESSAGES[7] + Boolean.toString(shot)) ;
			}
			catch (Exception e) {throw e ; }

			try
			{
				//	Check for Shot
				if (shot) return data[0].shotValueAt (p) ;
			}
			catch (Exception e) {throw e ; }

			//	Return the Receiver Value
			return data[0].receiverValueAt (p) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public double readElevation (int p, Boolean shot) throws Exception
	{
		try
		{
			try
			{
				//	Check for Shot
				if (shot) return data[0].shotValueAt (p) ;
			}
			catch (Exception e) {throw e ; }

			//	Return the Receiver Value
			return data[0].receiverValueAt (p) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public void setElevation (int v, Boolean shot, double value) throws Exception
	{
		try
		{
			try
			{
				//	Check for Shot
				if (shot)	data[0].setShotValue (v, value) ;
				else		data[0].setReceiverValue (v, value) ;
			}
			catch (Exception e) {throw e ; }

			setActive (v, shot, true) ;
		}
		catch (Exception exception)
		{
			//	Re Throw Exception
			throw exception ;
		}
	}

	public double getVelocity (int p, Boolean shot) throws Exception
	{
		try
		{
			//	Validate Input
			Boolean flag = getFlag (p, shot) ;

			try
			{
				//	Check Value
				if (!flag) throw new Exception (MESSAGES[5] + Integer.toString (p) + MESSAGES[7] + Boolean.toString (shot)) ;
			}
			catch (Exception e) {throw e ; }

			try
			{
				//	Check for Shot
				if (shot) return data[1].shotValueAt (p) ;
			}
			catch (Exception e) {throw e ; }

			//	Return the Receiver Value
			return data[1].receiverValueAt (p) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public void setVelocity (int v, Boolean shot, double value) throws Exception
	{
		try
		{
			try
			{
				//	Check for Shot
				if (shot)	data[1].setShotValue (v, value) ;
				else		data[1].setReceiverValue (v, value) ;
			}
			catch (Exception e) {throw e ; }

			setFlag (v, shot, true) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public double getDelayTime (int p, Boolean shot) throws Exception
	{
		try
		{
			//	Validate Input
			Boolean refracting = getRefracting (p, shot) ;

			try
			{
				//	Check Value
				if (!refracting) throw new Exception (MESSAGES[10] + Integer.toString (p) + MESSAGES[12] + Boolean.toString (shot)) ;
			}
			catch (Exception e) {throw e ; }

			try
			{
				//	Check for Shot
				if (shot) return data[2].shotValueAt (p) ;
			}
			catch (Exception e) {throw e ; }

			//	Return the Receiver Value
			return data[2].receiverValueAt (p) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public void setDelayTime (int v, Boolean shot, double value) throws Exception
	{
		try
		{
			try
			{
				//	Check for Shot
				if (shot)	data[2].setShotValue (v, value) ;
				else		data[2].setReceiverValue (v, value) ;
			}
			catch (Exception e) {throw e ; }

			setRefracting (v, shot, true) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public double getThickness (int p, Boolean shot) throws Exception
	{
		try
		{
			try
			{
				//	Check for Shot
				if (shot) return data[3].shotValueAt (p) ;
			}
			catch (Exception e) {throw e ; }

			//	Return the Receiver Value
			return data[3].receiverValueAt (p) ;
		}
		catch (Exception exception) {throw exception ; }
	}

	public void setThickness (int v, Boolean shot, double value) throws Exception
	{
		try
		{
			try
			{
			//	Check for Shot
				if (shot)
				{
					data[3].setShotValue (v, value) ;

					return ;
				}
			}
			catch (Exception e) {throw e ; }

			//	Set the Receiver Value
			data[3].setReceiverValue (v, value) ;
		}
		catch (Exception exception) {throw exception ; }
	}

///////////////////////////////////////////////////////////////////
//	Model Methods
///////////////////////////////////////////////////////////////////

	public DelayModel getGrid () {return grid ; }


	public Boolean isAutoEnabled ()
	{
		//	Base Anchors are never Auto
		if (mode == ModelType.Base) return false ;

		//	Free and Uphole Nodes are always Auto
		if (mode == ModelType.Free || mode == ModelType.UpholeSurvey) return true ;

		//	Get Auto Status
		return autoEnabled ;
	}


	public Boolean isManualEnabled ()
	{
		//	Base Anchors are always Manual
		if (mode == ModelType.Base) return true ;

		//	Free and Uphole Nodes are always Manual
		if (mode == ModelType.Free || mode == ModelType.UpholeSurvey) return true ;

		//	Regular Anchors are Conditional
		return manualEnabled ;
	}


	public void setAutoEnabled (Boolean enabled)
	{
		//	Check Mode
		if (this.mode == ModelType.Base)																																		{return ;}
		if (this.mode == ModelType.Free || this.mode == ModelType.UpholeSurvey)													{return ;}

		//	Regular Anchor
		this.autoEnabled		= enabled ;
		this.manualEnabled	= !this.autoEnabled ;
		notifyListeners (MESSAGES[6]) ;
	}


	public void setManualEnabled (Boolean enabled)
	{
		//	Check Mode
		if (this.mode == ModelType.Base)																																		{return ;}
		if (this.mode == ModelType.Free || this.mode == ModelType.UpholeSurvey)													{return ;}

		//	Regular Anchor
		this.manualEnabled		= enabled ;
		this.autoEnabled		= !this.manualEnabled ;
		this.notifyListeners (MESSAGES[13]) ;
	}


	void updateKinds ()
	{
		try
		{
			//	Base Anchors
			if (mode == ModelType.Base)
			{
				kinds		= new NodeType[1] ;
				allKinds	= new NodeType[1] ;

				kinds[0]		= NodeType.Velocity ;
				allKinds[0]	= NodeType.Velocity ;

				checkKinds		= new NodeType[1] ;
				checkKinds[0]	= NodeType.Velocity ;
			}

			//	Check for Free and Uphole Nodes
			if (this.mode == ModelType.Free || this.mode == ModelType.UpholeSurvey)
			{
				kinds		= new NodeType[3] ;
				kinds[0]		= NodeType.Elevation ;
				kinds[1]		= NodeType.Velocity ;
				kinds[2]		= NodeType.Thickness ;

				checkKinds	= new NodeType[2] ;
				checkKinds[0]	= NodeType.Elevation ;
				checkKinds[1]	= NodeType.Velocity ;

				allKinds		= new NodeType[3] ;
				allKinds[0]	= NodeType.Elevation ;
				allKinds[1]	= NodeType.Velocity ;
				allKinds[2]	= NodeType.Thickness ;
			}

			//	Check for Refracting Node
			if (this.mode == ModelType.Refracting)
			{
				kinds		= new NodeType[4] ;
				kinds[0]		= NodeType.Elevation ;
				kinds[1]		= NodeType.Velocity ;
				kinds[2]		= NodeType.DelayTime ;
				kinds[3]		= NodeType.Thickness ;

				checkKinds	= new NodeType[3] ;
				checkKinds[0]	= NodeType.Elevation ;
				checkKinds[1]	= NodeType.Velocity ;
				checkKinds[2]	= NodeType.DelayTime ;

				allKinds		= new NodeType[4] ;
				allKinds[0]	= NodeType.Elevation ;
				allKinds[1]	= NodeType.Velocity ;
				allKinds[2]	= NodeType.DelayTime ;
				allKinds[3]	= NodeType.Thickness ;
			}
		}
		catch (Exception exception) {ExceptionMonitor.add (exception) ; }
	}

	public NodeType[] getKinds () {return kinds ; }

	public NodeType[] getCheckKinds () {return checkKinds ; }

	public TraceDataModel getDataFor (NodeType type)
	{
		//	Variables
		TraceDataModel data = null ;

		try
		{
			//  Check for Elevation Model
			if (type == NodeType.Elevation)
			{
				data = this.data[0] ;

				return data ;
			}

			//  Check for Velocity Model
			if (type == NodeType.Velocity)
			{
				data = this.data[1] ;

				return data ;
			}

			//  Check for Delay Time Model
			if (type == NodeType.DelayTime)
			{
				data = this.data[2] ;

				return data ;
			}

			//  Check for Thickness Model
			if (type == NodeType.Thickness) data = this.data[3] ;

			return data ;
		}
		catch (Exception exception)
		{
			//  Add Exception
			ExceptionMonitor.add (exception) ;

			return data ;
		}
	}

///////////////////////////////////////////////////////////////////
//	Listener Methods
///////////////////////////////////////////////////////////////////

	public void notifyListeners (String message)
	{
		try
		{
			//	Loop for Listeners
			for (int i = 0; i < this.listeners.size (); i++)
			{
				//	Get the Listener and Alert it
				DelayModelListener listener = this.listeners.get (i) ;
				listener.onChange (this, message) ;
			}
		}
		catch (Exception exception) {ExceptionMonitor.add (exception) ; }
	}

	public final void addListener (DelayModelListener listener) {listeners.add (listener) ; }

	public void removeListener (DelayModelListener listener) {this.listeners.remove (listener) ; }

///////////////////////////////////////////////////////////////////
//	Supporting Methods
///////////////////////////////////////////////////////////////////

	public Boolean isComplete ()
	{
		NodeType type ;
		TraceDataModel data ;
		int count	= checkKinds.length ;
		Boolean result	= false ;
		Boolean valid ;

		//	Loop For The Node Types
		if (this.mode == ModelType.Free || this.mode == ModelType.UpholeSurvey || this.mode == ModelType.Base)
		{
			//	Attempt to Use This Node
			result = true ;

			//	Loop for the Types
			for (int i = 0;  i < count; i++)
			{
				//	Get the Node Type
				type = checkKinds[i] ;

				//	Get the Data Object For Node Type
				data = getDataFor (type) ;

				//	Get Validity
				valid = data.isEnabled () ;

				//	Determine Usage
				if (!valid) result = false ;
			}
		}

		//	Check For Refracting Nodes
		if (this.mode == ModelType.Refracting)
		{
			//	Get Data Model Objects
			TraceDataModel delayTimeModel		= getDataFor (NodeType.DelayTime) ;
			TraceDataModel elevationModel		= getDataFor (NodeType.Elevation) ;
			TraceDataModel velocityModel		= getDataFor (NodeType.Velocity) ;

			//	Check Delay Validation
			if (delayTimeModel.isEnabled ())
			{
				//	Determine Usage
				result = elevationModel.isEnabled () || velocityModel.isEnabled () ;
			}

			//	Check Velocity Validation
			else if (velocityModel.isEnabled ())
			{
				//	Determine Usage
				result = elevationModel.isEnabled () || delayTimeModel.isEnabled () ;
			}

			//	Check Elevation Validation
			else if (elevationModel.isEnabled ())
			{
				//	Determine Usage
				result = velocityModel.isEnabled () || delayTimeModel.isEnabled () ;
			}
		}

		//	Check for Uphole Node
		if (this.mode == ModelType.UpholeSurvey)
		{
			//	Get Data Model Objects
			TraceDataModel elevationModel		= getDataFor (NodeType.Elevation) ;
			TraceDataModel velocityModel		= getDataFor (NodeType.Velocity) ;

			//	Evaluate
			result = elevationModel.isEnabled () && velocityModel.isEnabled () ;
		}

		//	Completed Method
		return result ;
	}


	public int getPosition ()
	{
		//	Return the Position
		int index = -1 ;
		if (this.grid != null) index = this.grid.indexOf (this) ;

		return index ;
	}


	public String getLabel ()
	{
		//	Return the Label
		int index	= -1 ;
		if (this.grid != null) index = this.grid.indexOf (this) ;
		index++ ;
		String label = Integer.toString (index) ;

		//	Combine Text
		String full = MESSAGES[4] + label ;

		//	Completed
		return full ;
	}

	@Override
	public String toString ()
	{
		String  message ;

		//	Branch On Index
		if (this.index == -1)
		{
			message = getLabel () ;

			return MESSAGES[2] + message ;
		}

		//	Create Label
		message = getLabel () ;

		//	Branch On Mode
		String  type = mode.toString () ;

		message = message + MESSAGES[9] + type ;

		//	Return Completed Message
		return message ;
	}

///////////////////////////////////////////////////////////////////
//	Mode Methods
///////////////////////////////////////////////////////////////////

	public ModelType getMode () {return mode ; }

	/** true when the layer holds elevations: its elevation values are filled or set at a station */
	public Boolean hasElevation ()
	{
		TraceDataModel elevations = getDataFor (NodeType.Elevation) ;
		if (elevations != null && elevations.isEnabled ()) return true ;
		for (boolean b : shotActive) if (b) return true ;
		for (boolean b : receiverActive) if (b) return true ;
		return false ;
	}

	/** true when the layer holds velocities: its velocity values are filled or set at a station */
	public Boolean hasVelocity ()
	{
		TraceDataModel velocities = getDataFor (NodeType.Velocity) ;
		if (velocities != null && velocities.isEnabled ()) return true ;
		for (boolean b : shotFlags) if (b) return true ;
		for (boolean b : receiverFlags) if (b) return true ;
		return false ;
	}

	/** the reader that describes the values of the layer's model at the selected station */
	public LayerValueReader getValueReader ()
	{
		if (valueReader == null) valueReader = new LayerValueReader (grid) ;
		return valueReader ;
	}

	/** a tree of the layer's model */
	public DelayTreeModel getTreeModel ()
	{
		return new DelayTreeModel (grid) ;
	}

	/** the number of layers of the layer's model */
	public int getAnchorCount ()
	{
		return grid == null ? 0 : grid.getAnchorCount () ;
	}

	/** sets the remark kept with the layer (saved with its model) */
	public void setNote (String note)
	{
		this.note = note ;
		notifyListeners (VISIBILITY_CHANGED) ;
	}

	/** true when the layer is drawn in the views of its model */
	public Boolean isVisible () {return visible ; }

	/** shows or hides the layer in the views of its model */
	public void setVisible (Boolean visible)
	{
		this.visible = visible ;
		notifyListeners (VISIBILITY_CHANGED) ;
	}

	public void setMode (ModelType mode)
	{
		this.mode = mode ;

		//	Update Node Types
		updateKinds () ;

		//	Notify Listeners
		notifyListeners (MESSAGES[13]) ;
	}

///////////////////////////////////////////////////////////////////
//	Uphole Methods
///////////////////////////////////////////////////////////////////

	double computeProfile (int position, boolean shot, double iceVelocity) throws Exception
	{
		double totalThickness = 0.0 ;
		boolean hollowIce = false ;

		try
		{
			try
			{
				//	Check Mode
				if (mode != ModelType.UpholeSurvey)	throw new Exception (MESSAGES[3]) ;
			}
			catch (Exception exception)	{throw exception ; }

			try
			{
				//	Check UpholeData
				if (upholeData == null) throw new Exception (MESSAGES[11]) ;
			}
			catch (Exception exception)	{throw exception ; }

			//	Configure
			double stationIndex	= grid.getTotalDelay (position, shot) ;
			double previousDelay	= grid.getLayerTop (position, shot) ;
			double nextDelay		= grid.getLayerBottom (position, shot) ;
			double length			= upholeData.getMaxDepth () ;
			double sampleDensity		= 0.5 ;

			//	Assure Initial State
			if (upholeData.getPosition () != length || upholeData.getPosition () < length) upholeData.initialize (sampleDensity, length) ; 

			//	Check Valid
			try
			{
				if(upholeData.isInvalid())	{throw new Exception(MESSAGES[0]) ; } 
			}
			catch (Exception exception)	{throw exception ; }

			//	Uphole Data In This Layer
			double data = upholeData.computeSpan (previousDelay, nextDelay) ;

			//	Elevation of this Anchor
			double depth = getElevation (position, shot) ;

			//	Assure Memory
			int sampleCount = (int) (length / sampleDensity) + 10 ;
			if (depths == null || values == null)
			{
				depths = new float[sampleCount] ;
				values = new float[sampleCount] ;

				float[] alias0 = depths ;
				float depth0 = 0.0f ;

				for (int i = 0 ; i < sampleCount ;  i++)
				{
					alias0[i] = depth0 ;
					depth0 = depth0 + (float) sampleDensity ;
				}
			}

			//	Collect
			upholeData.fill (previousDelay, nextDelay, stationIndex, depths, values) ;

			//	Compute
			double runningDepth = 0.0 ;
			double delay ;
			double angle ;

			float thisVelocity = 0.0f ;
			float prevVelocity = 0.0f ;

			//	Assure Limit
			int last = sampleCount - 1 ;

			//	First compute depth down to datum
			int index = 0 ;

			l1 :
				while (index < last)
				{
					//	Accumulate
					sampleDensity = 0.5 ;
					thisVelocity = values[index] ;

					//	Use the previous sample once past the first
					prevVelocity = index <= 0 ? thisVelocity : values[index - 1] ;

					//	Check Velocity
					if (prevVelocity > iceVelocity) hollowIce = true ;

					//	Add
					runningDepth += sampleDensity ;

					//	Check Depth
					if (!(stationIndex - runningDepth >= depth))
					{
						//	Break
						break l1 ;
					}

					if (!hollowIce)
					{
						//	Compute Delay and Angle
						delay = 1000 * sampleDensity / prevVelocity ;
						angle = Math.asin (prevVelocity / iceVelocity) ;
						delay = delay * Math.cos (angle) ;

						//	Add to Total
						totalThickness = totalThickness + delay ;
					}

					//	Increment
					index++ ;
				}

			//	Check Hollow
			if (!hollowIce && index >= 1)
			{
				//	Determine Remaining Depth
				double remaining = data - runningDepth ;

				//	Update Previous Velocity
				prevVelocity = values[index - 1] ;
				thisVelocity = values[index] ;

				//	Add the Remaining Delay
				if (remaining > 0.0 && prevVelocity < iceVelocity)
				{
					//	Compute Delay and Angle
					delay = 1000 * remaining / prevVelocity ;
					angle = Math.asin (prevVelocity / iceVelocity) ;
					delay = delay * Math.cos (angle) ;

					//	Add to Total
					totalThickness = totalThickness + delay ;
				}
			}

			if (hollowIce)
			{
				//	Add the Remaining Delay
				prevVelocity = values[0] ;
				thisVelocity = values[index] ;

				if (prevVelocity <= iceVelocity)
				{
					//	Compute Delay and Angle
					delay = 1000 * data / prevVelocity ;
					angle = Math.asin (prevVelocity / iceVelocity) ;
					delay = delay * Math.cos (angle) ;

					//	Add to Total
					totalThickness = totalThickness + delay ;
				}
			}

			}
			catch (Exception exception)
			{
				//	Add the Exception
				ExceptionMonitor.add (exception) ;

				//	Re Throw Exception
				throw exception ;
			}

			try
			{
				//	Check Invalid
				if (hollowIce)	return -99999.0 ;

				//	Othewise Return Total
				return totalThickness ;
			}
			catch (Exception exception)
			{
				throw exception ;
			}
	}

	public void setUpholeData (com.BrasaLin.Refraction.Uphole.UpholeData upholeData)
	{
		this.upholeData = upholeData ;
	}


	public com.BrasaLin.Refraction.Uphole.UpholeData getUpholeData ()
	{
		return upholeData ;
	}

///////////////////////////////////////////////////////////////////
//	Messages
///////////////////////////////////////////////////////////////////

private static final String[] MESSAGES ;

static
{
	String[] decoded = new String[15] ;
	int count = 0 ;
	String encoded = "" ;
	int length = ""
			.length () ;
	char chunkLength = ')' ;
	int offset = -1 ;

	outer :
	while (true)
	{
		if (length == 0) { MESSAGES = decoded ; break outer ; }
		int key = 79 ;
		offset++ ;
		String chunk = encoded.substring (offset, offset + chunkLength) ;
		int stage = -1 ;

		while (true)
		{
			char[] chars = chunk.toCharArray () ;
			int charCount = chars.length ;
			int salt = key ;
			int position = 0 ;

			while (true)
			{
				if (charCount <= position)
				{
					String value = new String (chars).intern () ;

					switch (stage)
					{
						case 0 :
							decoded[count++] = value ;
							if ((offset += chunkLength) < length)
							{
								chunkLength = encoded.charAt (offset) ;
								break ;
							}
							MESSAGES = decoded ;
							break outer ;

						default :
							decoded[count++] = value ;
							if ((offset += chunkLength) < length)
							{
								chunkLength = encoded.charAt (offset) ;
								continue outer ;
							}
							encoded = "" ;
							length = ""
									.length () ;
							chunkLength = '\t' ;
							offset = -1 ;
							break ;
					}

					key = 84 ;
					offset++ ;
					chunk = encoded.substring (offset, offset + chunkLength) ;
					stage = 0 ;
					break ;
				}

				char current = chars[position] ;
				int mask ;

				switch (position % 7)
				{
					case 0 :
						mask = 114 ;
						break ;
					case 1 :
						mask = 52 ;
						break ;
					case 2 :
						mask = 85 ;
						break ;
					case 3 :
						mask = 70 ;
						break ;
					case 4 :
						mask = 66 ;
						break ;
					case 5 :
						mask = 91 ;
						break ;
					default :
						mask = 25 ;
						break ;
				}

				chars[position] = (char) (current ^ (salt ^ mask)) ;
				position++ ;
			}
		}
	}
}
}
