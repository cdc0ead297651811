package com.fenvetra.jml.util;

import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/* JInstall installs the public static methods of a Java class, whose
name is read from the link, as external functions in Mathematica and
then answers the calls made to them. */

class JInstall
{
	static MLEnvironment env;
	static MLink link;

	static int nfuncs;    	/* number of methods of the class */
	static String [] methodStrings;	/* function names, "" for non-static methods */
	static int [] methodArgNums;		/* number of parameters of each function */
	static String [][] methodParams;	/* names of parameter types */
	static String [] returnTypes;     /* names of return types */
	static boolean [] manualQ;		/* true iff the method returns or takes a Manual */

	static Class iClass;		/* the Java class to be installed */

	private static final int TKJLONG = 1;
	private static final int TKJINT = 2;
	private static final int TKJSHORT = 3;
	private static final int TKJDOUBLE = 4;
	private static final int TKJFLOAT = 5;
	private static final int TKJBOOL = 6;
	private static final int TKJSTRING = 7;
	private static final int TKJMANUAL = 8;

	private static final int TKJUNKNOWN = -1;

	static Class stringClass;
	static Class manualClass;
	static Class mlinkClass;

	/* handle one CallPacket: read the arguments, invoke the method
	   and send its result */
	public static void MLDoCallPacket()
		throws MLException, NoSuchMethodException,
				IllegalAccessException, InvocationTargetException
	{
		int index, returnType, paramType;
		long argCount;
		Object [] args; /* arguments for call to method */
		Class[] paramClasses;
		Method meth;
		Object returnValue;

		/* read the function number */
		index = link.getInteger();
		// The function number is the index that MLInstall passed to DefineExternal, so it must lie
		// in 0..nfuncs-1.
		if (index < 0 || index >= nfuncs)
			throw(new MLException());

		returnType = J2MLtype(returnTypes[index]);

		/* read paramlist */
    argCount = link.checkFunction("List");
 
    // For a method with a Manual, the last parameter is filled with this link and is not sent. For
    // example, 3 parameters means the List holds 2 elements and the count becomes 3.
    if (manualQ[index]) ++argCount;
    if (argCount != methodArgNums[index])
      throw(new MLException());

    // This is how many arguments are read from the link.
    int count = methodArgNums[index];
    if (manualQ[index]) --count;
 
		// Both arrays have the method's full parameter count, so the last slot can hold the link.
		paramClasses = new Class [methodArgNums[index]];
		args = new Object [methodArgNums[index]];

		/* for each parameter, convert and store in args[] */
		for (int i = 0; i < count; i++) {
			paramType = J2MLtype(methodParams[index][i]);
			switch(paramType) {
				case TKJLONG:
					args[i] = new Long(link.getLongInteger());
					paramClasses[i] = Long.TYPE;
					break;
				case TKJINT:
					args[i] = new Integer(link.getInteger());
					paramClasses[i] = Integer.TYPE;
					break;
				case TKJSHORT:
					args[i] = new Short(link.getShortInteger());
					paramClasses[i] = Short.TYPE;
					break;
				case TKJBOOL:
					// Any symbol other than True becomes false.
					if (link.getSymbol().equals("True"))
						args[i] = new Boolean(true);
					else
						args[i] = new Boolean(false);
					paramClasses[i] = Boolean.TYPE;
					break;
				case TKJDOUBLE:
					args[i] = new Double(link.getDouble());
					paramClasses[i] = Double.TYPE;
					break;
				case TKJFLOAT:
					args[i] = new Float(link.getFloat());
					paramClasses[i] = Float.TYPE;
					break;
				case TKJSTRING:
					args[i] = new String(link.getString());
					paramClasses[i] = (stringClass != null) ? stringClass :
						(stringClass = loadClass("java.lang.String"));
					break;

				case TKJMANUAL:

				/* passed as null */
					args[i] = null;
					paramClasses[i] = (manualClass != null) ? manualClass :
						(manualClass = loadClass("com.fenvetra.jml.util.Manual"));
					break;
				default:
					break;
			}
    }

		if (manualQ[index]) {
			args[count] = link;
			paramClasses[count] =
				(mlinkClass != null) ? mlinkClass :
				(mlinkClass = loadClass("com.fenvetra.jml.MLink"));
		}
 
		// The lookup matches the name and the exact parameter classes, so primitive types use the
		// TYPE classes.
		meth = iClass.getMethod(methodStrings[index], paramClasses);
		// Only static methods are installed, so the receiver is null.
		try {
			returnValue = meth.invoke(null, args);
		} catch (InvocationTargetException e) {
			/* the method threw: send its exception as a message, read the
			   ReturnPacket of that evaluation, and answer the call with $Failed */
			m_error(e.getTargetException().toString());
			link.endPacket();
			while (link.nextPacket() != MLink.RETURNPKT)
				link.newPacket();
			link.newPacket();
			link.putSymbol("$Failed");
			return;
		}

		/* return the function result */
		switch(returnType) {
			case TKJLONG:
				link.putLongInteger(((Long) returnValue).longValue());
				break;
			case TKJINT:
				link.putInteger(((Integer) returnValue).intValue());
				break;
			case TKJSHORT:
				link.putShortInteger(((Short) returnValue).shortValue());
				break;
			case TKJBOOL:
				if (((Boolean) returnValue).booleanValue())
					link.putSymbol("True");
				else
					link.putSymbol("False");
				break;
			case TKJDOUBLE:
				link.putDouble(((Double) returnValue).doubleValue());
				break;
			case TKJFLOAT:
				link.putFloat(((Float) returnValue).floatValue());
				break;
			case TKJSTRING:
				// A null String result is sent as "".
				if (returnValue == null)
					link.putString("");
				else
					link.putString((String) returnValue);
				break;
			case TKJMANUAL:

			/* nothing is put on the link here */
			break;
		// Void and any other return type give Null.
		default:
			link.putSymbol("Null");
			break;
		}
	}

	/* process CallPackets (packet type 7) until another packet arrives;
	   return that packet's type */
	public static int MLAnswer()
		throws MLException, NoSuchMethodException,
				IllegalAccessException, InvocationTargetException
	{
		int pkt;

		// Any non-CallPacket ends the loop, and its type goes back to main.
		while ((pkt = link.nextPacket()) == MLink.CALLPKT)
			MLDoCallPacket();
   
		return pkt;
	}

	/* send the packet
		DefineExternal[myfuncstr, myarglist, myfuncno] */
	public static void _definepattern(String myfuncstr, String myarglist, int myfuncno)
		throws MLException     
	{
		link.putFunction("DefineExternal", 3);         
		link.putString(myfuncstr);        
		link.putString(myarglist);     
		link.putInteger(myfuncno);
	}
     
   /* convert a java type to
      internal jLink numeric type */
	public static int J2MLtype(String tchar)
	{
		if (tchar.equals("long"))
			return TKJLONG;
		if (tchar.equals("int"))
			return TKJINT;
		if (tchar.equals("short"))
			return TKJSHORT;
		if (tchar.equals("double"))
			return TKJDOUBLE;
		if (tchar.equals("float"))
			return TKJFLOAT;
		if (tchar.equals("boolean"))
			return TKJBOOL;
		if (tchar.equals("java.lang.String"))
			return TKJSTRING;
		if (tchar.equals("com.fenvetra.jml.util.Manual"))
			return TKJMANUAL;
		// "void" and every other class name also map to TKJUNKNOWN.
		return TKJUNKNOWN;
	}

	/* convert a jLink numeric type to its
   Mathematica pattern equivalent */
	public static String ML2Mtype(int tint)
	{
		String rs;
		switch (tint)
		{
			case TKJLONG:
			case TKJINT:
			case TKJSHORT:
				rs = "Integer";
				break;
			case TKJDOUBLE:
			case TKJFLOAT:
				rs = "Real";
				break;
			case TKJBOOL:
				rs = "Symbol";
				break;
			case TKJSTRING:
				rs = "String";
				break;
			case TKJMANUAL:
				rs = "Manual";
				break;
			default:
				// "" marks a type with no pattern, and MLInstall skips such a method.
				rs = "";
				break;
		}
		return rs;
	}

	/*
	define each static method as an external function
	Mathematica view of each method is
	methodstring[x0_type0, x1_type1, ...]
	*/
	public static void MLInstall() throws MLException
	{
		String mylst;
		String mylg, mydef;
		int paramType;
		int errFlag;
		String myOldDef[];

		link.connect();
		myOldDef = new String[nfuncs];

		for (int i = 0; i < nfuncs; i++) {
			errFlag = 0;
			mydef = "";
			mylst = "";

			/* up to first [ for method */
			if (methodStrings[i].equals("")) {
				// Non-static methods were stored as "" and are never defined.
				errFlag = 1;
			} else if (returnTypes[i].equals("void") || (J2MLtype(returnTypes[i]) != TKJUNKNOWN)) {
				/* okay */
			} else {
				errFlag = 1;
			}
      
			if (errFlag == 0) {
				mydef += methodStrings[i] + "[";
				mylst += "{";

				int count = methodArgNums[i];
				if (manualQ[i]) --count;
 
				for (int j = 0; j < count; j++) {
					/* up to first 'type' */
					mydef += "x" + j + ":" + "_";
					paramType = J2MLtype(methodParams[i][j]);
					mylg = ML2Mtype(paramType);
					if (mylg.equals("")) {
						errFlag = 1;
					break;
					}
					// A Manual parameter gets a bare blank "_".
					if (!mylg.equals("Manual")) mydef += mylg;
					mylst += "x" + j;
					if (j < count-1) {
						mydef += ",";
						mylst += ",";
					}
				}
			}

			// A skipped method leaves myOldDef[i] null, so later comparisons never match it.
			if (errFlag != 0) continue;
   
			mydef += "]";
			mylst += "}";
			// Here errFlag 1 means no identical pattern has been found yet.
			errFlag = 1;

			/* then filter the new names for duplicated names */
			for (int j = 0; j < i; j++)
			{
				// Overloads can give the same pattern, as f(int) and f(long) both give
				// f[x0:_Integer]. Only the first one with a given pattern is defined.
				if (mydef.equals(myOldDef[j])) {
					errFlag = 0;
					break;
				}
			}

			if (errFlag != 0) {
				myOldDef[i] = mydef;
				/* define mydef as
				DefineExternal(mydef, mylst, i)*/
				_definepattern(mydef,mylst,i);
			}
		}
		/* End of the definitions of mathematica function call
			and signal the end of Definitions */

		link.putSymbol("End");
		// The "End" symbol closes the list of definitions, and flushing sends them before any
		// CallPacket is awaited.
		link.flush();
	}

	public static void m_error(String errmsg) throws MLException
	{
		// This sends EvaluatePacket[Message[MessageName[JCall, "jerr"], errmsg]].
		link.putFunction("EvaluatePacket", 1);
		link.putFunction("Message", 2);
		link.putFunction("MessageName", 2);
		link.putSymbol("JCall");
		link.putString("jerr");
		link.putString(errmsg);
	}
	public static void main(String [] argv)
		throws NoSuchMethodException, InvocationTargetException
	{
		String iclassStr;

		try
		{
			env = new MLEnvironment();

			link = env.openArgv(argv);

			iclassStr = link.getString();
			iClass = Class.forName(iclassStr);

			// getMethods returns the public methods, inherited ones included. Positions in this
			// array are the function numbers used on the link.
			Method methList[] = iClass.getMethods();
			nfuncs = methList.length;

			methodStrings = new String[nfuncs];
			methodArgNums = new int[nfuncs];
			methodParams = new String[nfuncs][];
			returnTypes = new String[nfuncs];
			manualQ = new boolean[nfuncs];

			for (int i = 0; i < nfuncs; i++)
			{
				int modifier = methList[i].getModifiers();
				int count;
				if (Modifier.isStatic (modifier)) {
					manualQ[i] = false;
					methodStrings[i] = methList[i].getName();
					returnTypes[i] = methList[i].getReturnType().getName();

					if (J2MLtype(returnTypes[i]) == TKJMANUAL)
						manualQ[i] = true;

					Class params[] = methList[i].getParameterTypes();
					count = params.length;
					methodArgNums[i] = count;
					methodParams[i] = new String[count];

					for (int j = 0; j < count; j++) {
						methodParams[i][j] = params[j].getName();
						if (!manualQ[i] && (J2MLtype(methodParams[i][j]) == TKJMANUAL))
							manualQ[i] = true;
					}
				} else {
					methodStrings[i] = "";
				}
			}

			/* Install the functions  */
			MLInstall();

			/* keep answering while packet type 18 comes back */
			while (MLAnswer() == MLink.RESUMEPKT)
				;
		} catch (MLException e) {
		} catch (ClassNotFoundException e)	{
			try {
				m_error("Class " + e.getMessage() + " not found");
			} catch (MLException ee) { }
		} catch (IllegalAccessException e) {
			try {
			m_error("Access denied (possibly because class is not public");
			} catch (MLException ee) { }
		} finally {
			// link stays null if openArgv threw.
			if (link != null) link.close();
		}
	}

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// This becomes an Error, so the callers need not declare ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
