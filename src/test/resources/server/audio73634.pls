[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:18089/live
Title1=Dance Radio Live
Length1=-1
Version=2
