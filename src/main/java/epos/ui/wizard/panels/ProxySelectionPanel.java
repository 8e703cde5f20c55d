/*
 * Lets the user enter a host and port for each of four proxy types (HTTP, HTTPS, FTP, SOCKS) and
 * keeps them in Preferences under epos.proxy.<type> and epos.proxy.<type>.port. getComponent
 * builds the form once and fills it from the stored values. getNext writes every row back, putting
 * null for a blank host, and sets epos.proxy.use. getNext reads the fields that getComponent
 * creates, so the component must be built before getNext is called.
 */
package epos.ui.wizard.panels;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import epos.Preferences;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardPanel;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class ProxySelectionPanel extends AbstractWizardPanel
{
	private JComponent panel;
	private JSpinner socksPort;
	private JTextField socksProxy;
	private JSpinner ftpPort;
	private JTextField ftpProxy;
	private JSpinner httpsPort;
	private JTextField httpsProxy;
	private JSpinner httpPort;
	private JTextField httpProxy;

	public ProxySelectionPanel()
	{
		super(
				"Proxy Settings",
				"Configure the proxy settings. Depending on your network infrastructure, you might have to specify proxy servers to access the internet.");
	}

	public JComponent getComponent()
	{
		if (panel == null)
		{
			httpProxy=ComponentUtils.createTextField();
			httpPort=ComponentUtils.createSpinner(8080, 1, 65535,1);
			httpsProxy=ComponentUtils.createTextField();
			httpsPort=ComponentUtils.createSpinner(8080, 1, 65535,1);
			ftpProxy=ComponentUtils.createTextField();
			ftpPort=ComponentUtils.createSpinner(8080, 1, 65535,1);
			socksProxy=ComponentUtils.createTextField();
			socksPort=ComponentUtils.createSpinner(8080, 1, 65535,1);
			// The column spec gives a right-aligned label, a host field that takes the spare width
			// and a port column at its preferred size; each append fills one such row.
			DefaultFormBuilder builder=ComponentUtils.formBuilder("r:p,2dlu,f:p:g,2dlu,p");
			builder.append(ComponentUtils.createLabel("HTTP Proxy"),httpProxy,httpPort);
			builder.append(ComponentUtils.createLabel("HTTPS Proxy"),httpsProxy,httpsPort);
			builder.append(ComponentUtils.createLabel("FTP Proxy"),ftpProxy,ftpPort);
			builder.append(ComponentUtils.createLabel("Socks Proxy"),socksProxy,socksPort);
			panel = builder.getPanel();
			String proxy=null;
			String port=null;
			proxy=Preferences.get("epos.proxy.http",null);
			port=Preferences.get("epos.proxy.http.port",null);
			// The port is only read when a host is stored, relying on getNext always writing host
			// and port as a pair.
			if(proxy!=null)
			{
				httpProxy.setText(proxy);
				httpPort.setValue(Integer.parseInt(port));
			}
			proxy=Preferences.get("epos.proxy.https",null);
			port=Preferences.get("epos.proxy.https.port",null);
			if(proxy!=null)
			{
				httpsProxy.setText(proxy);
				httpsPort.setValue(Integer.parseInt(port));
			}
			proxy=Preferences.get("epos.proxy.ftp",null);
			port=Preferences.get("epos.proxy.ftp.port",null);
			if(proxy!=null)
			{
				ftpProxy.setText(proxy);
				ftpPort.setValue(Integer.parseInt(port));
			}			
			proxy=Preferences.get("epos.proxy.socks",null);
			port=Preferences.get("epos.proxy.socks.port",null);
			if(proxy!=null)
			{
				socksProxy.setText(proxy);
				socksPort.setValue(Integer.parseInt(port));
			}
		}	
		return panel;
	}

	@Override
	public WizardPanel getNext()
	{
		String proxy=null;
		String port=null;
		String pk=null;
		String ppk=null;
		boolean configured=false;
		// Trimming makes a host of only spaces count as blank, so both its keys are put as null
		// instead of saving it.
		proxy=httpProxy.getText().trim();
		// The port is read even for a blank host but is only saved alongside a non-empty one.
		port=httpPort.getValue().toString();
		pk="epos.proxy.http";
		ppk="epos.proxy.http.port";
		if(proxy.length()>0)
		{
			configured=true;
			Preferences.put(pk,proxy);
			Preferences.put(ppk,port);
		}else
		{
			Preferences.put(pk,null);
			Preferences.put(ppk,null);
		}		


		proxy=httpsProxy.getText().trim();
		port=httpsPort.getValue().toString();
		pk="epos.proxy.https";
		ppk="epos.proxy.https.port";
		if(proxy.length()>0)
		{
			configured=true;
			Preferences.put(pk,proxy);
			Preferences.put(ppk,port);
		}else
		{
			Preferences.put(pk,null);
			Preferences.put(ppk,null);
		}		


		proxy=ftpProxy.getText().trim();
		port=ftpPort.getValue().toString();
		pk="epos.proxy.ftp";
		ppk="epos.proxy.ftp.port";
		if(proxy.length()>0)
		{
			configured=true;
			Preferences.put(pk,proxy);
			Preferences.put(ppk,port);
		}else
		{
			Preferences.put(pk,null);
			Preferences.put(ppk,null);
		}		


		proxy=socksProxy.getText().trim();
		port=socksPort.getValue().toString();
		pk="epos.proxy.socks";
		ppk="epos.proxy.socks.port";
		if(proxy.length()>0)
		{
			configured=true;
			Preferences.put(pk,proxy);
			Preferences.put(ppk,port);
		}else
		{
			Preferences.put(pk,null);
			Preferences.put(ppk,null);
		}		
		// epos.proxy.use becomes 2 when any of the four hosts is non-blank and 1 otherwise; for
		// example, a SOCKS host alone still gives 2.
		Preferences.put("epos.proxy.use",configured?2:1);		
		// The settings are stored on every call, before the base class chooses the next page.
		return super.getNext();
	}
	
	
}
