package net.zaldetix.snwLibs;

public final class R
{
    public static final class drawable
    {
        public static final int storage_permit;

        static
        {
            storage_permit = 2131165364;
        }
    }

    private R()
    {
    }

}
