/*
 * Supplies the settings GameActivity asks its subclass for: a class name, two tracking ids, not a
 * full build, no expansion files, and the library's shared public key. ExampleRun and the tests
 * launch it, and a test subclass overrides single answers to turn expansion files on.
 */
package com.pelvotia.gamelib.example;

import com.pelvotia.gamelib.GameActivity;

/**
 * An example game: the GameActivity subclass that a game hands in, with plain settings and no
 * expansion files.
 */
public class ExampleGameActivity extends GameActivity
{
    @Override
    public String getClassSimpleName()
    {
        // A literal, so renaming the class does not change what is returned.
        return "ExampleGameActivity";
    }

    @Override
    public String getHasOffersInstallId()
    {
        return "example_install";
    }

    @Override
    public String getHasOffersUnlockId()
    {
        return "example_unlock";
    }

    @Override
    public boolean isGameFull()
    {
        return false;
    }

    @Override
    public boolean isUsingExtensionFiles()
    {
        return false;
    }

    @Override
    public int getExtFileVersion()
    {
        return 1;
    }

    @Override
    public long getExtFileSize()
    {
        return 0;
    }

    @Override
    public String getBase64PublicKey()
    {
        return GameActivity.BASE64_PUBLIC_KEY;
    }
}
