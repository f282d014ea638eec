package com.ibm.cbt_bidt_3_5_5.slight;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DllInstaller extends InstallerBase {

    DllInstaller() {
        super();
    }

	/**
	 * Checks the bundled library against pFingerPrint, then writes and loads it from up to
	 * pMaxAttempts candidate paths. It throws ProviderException 8103 when the resource fingerprint
	 * differs and 8107 when no path succeeds.
	 */
	final void install(String pResName, String pFilePathConfigId,
			String pLibName, String pFingerPrint, int pMaxAttempts)
			throws ProviderException {

		String fingerprint = computeFingerprint(openResource(pResName));

        if (!pFingerPrint.equals(fingerprint)) {
			System.out.println("Warning: " + providerName + ": " + pLibName + " not installed. Fingerprint not valid.");
            if (isVerbose()) {
				System.out.println("Got " + fingerprint + " expected " + pFingerPrint);
			}
			throw new ProviderException(8103);
		}

		// Store the DLL to the file system and load it, trying a new file path on each attempt.
		boolean done = false;
		for (int i = 0; !done && i < pMaxAttempts; ++i) {

			// Each attempt opens the resource anew, since the first stream went into
			// computeFingerprint and a write uses up its stream.
			InputStream contents = openResource(pResName);

			String filePath = buildFilePath(pFilePathConfigId, pLibName, i, pMaxAttempts);

			File installFile = new File(filePath);
			// An existing file with the right fingerprint is loaded as it is; one with a wrong
			// fingerprint is rewritten. UnsatisfiedLinkError and IOException just move on to the
			// next path.
			if (!installFile.exists()) {
				try {
					String writtenFingerprint = writeAndFingerprint(contents, installFile);

					if (pFingerPrint.equals(writtenFingerprint)) {
						loadLibrary(filePath);
						done = true;
					} else {
						System.out.println("Error: " + providerName + ": " + filePath +
								" not loaded. " + "Fingerprints doesn't match. " + "Got " +
								writtenFingerprint + " expected " + pFingerPrint);
					}
				} catch (UnsatisfiedLinkError x) {
				} catch (IOException e) {
				}
			} else // ==> installFile.exists()
			{
                try {
					String existingFingerprint = computeFingerprint(new FileInputStream(installFile));

					if (pFingerPrint.equals(existingFingerprint)) {
						// File is already there and it seems to be correct;
						loadLibrary(filePath);
						done = true;
					}
                    else {
						// File exists but has the wrong fingerprint: write it again.
						String writtenFingerprint = writeAndFingerprint(contents, installFile);

						if (pFingerPrint.equals(writtenFingerprint)) {
							loadLibrary(filePath);
							done = true;
						} else {
							System.out.println("Error: " + providerName + ": " + filePath +
									" not loaded. " + "Fingerprints doesn't match. " + "Got " +
									writtenFingerprint + " expected " + pFingerPrint);
						}
					}
				} catch (UnsatisfiedLinkError x) {
				} catch (IOException e) {
				}

			}

		}

		// Check for success
		if (!done) {
			System.out.println("Warning: " + providerName + ": Could not load " + pLibName +
					" within " + pMaxAttempts + " attempts.");
			throw new ProviderException(8107);
		}
	}

}
