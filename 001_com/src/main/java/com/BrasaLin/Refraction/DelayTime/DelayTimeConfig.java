/*
 * Builds a configuration from a delay time model once the model passes two checks: it must be
 * flagged valid and have status zero. It then works out from the session display and the model's
 * polygon usage whether polygon selection applies inside or outside. When the model's source and
 * target names match ignoring case, it updates the velocity column for the model's selection. Any
 * failure is recorded with ExceptionMonitor and rethrown to the caller.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;

public class DelayTimeConfig {
	protected DelayTimeModel source;
	protected DelayCurve history = new DelayCurve();
	/**
	 * True only when the session display has polygons and the usage is Inside. The outside flag
	 * below runs the same test with Outside, so at most one of the two is true.
	 */
	protected boolean inside;
	protected boolean outside;

	public DelayTimeConfig(DelayTimeModel source) throws Exception {
		try {
			RefractionSession _sess_ = RefractionSession.getInstance();

			try {this.source = source;

			// A null model fails here with a NullPointerException, which the outer handler also
			// records and rethrows.
			if(!this.source.valid) {
			throw new Exception(messages[0]);

			}} catch(Exception error) {
			throw unwrapException(error);

			}

			try {if(this.source.status != 0) {
			throw new Exception(messages[1]);

			}} catch(Exception error) {
			throw unwrapException(error);

			}

			try {inside = (_sess_.getDisplay().hasPolygons())
			&&(source.polygonUsage == PolygonUsage.Inside);

			} catch(Exception error) {
			throw unwrapException(error);

			}

			try {
			outside = (_sess_.getDisplay().hasPolygons())
			&&(source.polygonUsage == PolygonUsage.Outside);

			} catch(Exception error) {
			throw unwrapException(error);

			}

			try {if((this.source.sourceName.equalsIgnoreCase(this.source.targetName))) {
			RefractionUtils.updateVelocity(Pecos.getColNameVel(0), this.source.selection, source.polygonUsage);

			}} catch(Exception error) {
			throw unwrapException(error);

			}
		} catch(Exception error) {
		ExceptionMonitor.add(error);
		throw error;

		}}

	/**
	 * Returns its argument unchanged, so each inner catch hands the same exception on to the outer
	 * handler.
	 */
	private static Exception unwrapException(Exception error) {
		return error;
	}

	/**
	 * Entries 0 and 1 are the texts thrown by the invalid-model and nonzero-status checks.
	 */
	private final static String[] messages;
	// decodes the message table
	static {
		int count=0; String[] s=new String[2]; String d= ""; int l=d.length();
		char k=33; int pos=-1;
		for (;l>0;)
		{ pos++;
		char[] o=d.substring(pos, pos+k).toCharArray();
		for (int i=0; i<o.length; i++)
		{ int m;
		switch (i % 7)
			{case 0: m=0x0D;break;case 1: m=0x66;break;case 2: m=0x16;break;case 3: m=0x38;break;
			case 4: m=0x28;break;case 5: m=0x04;break;default: m=0x61;}
		o[i]=(char) (o[i] ^ (89 ^ m)); } s[count++]=new String(o).intern();
		if((pos+=k)<l) { k=d.charAt(pos); continue; }
		break;}
		messages=s;
	}

}
